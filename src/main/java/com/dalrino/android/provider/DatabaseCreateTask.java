/*
 * Seeds the OCRLanguage and OCRResultType lookup tables on the background thread that
 * DatabaseManager.createDatabaseAsync starts. run reads two semicolon-separated raw resources line
 * by line. It turns each line with enough fields into a ContentValues row and inserts it through
 * the helper's shared database handle, languages first and result types second. The outcome
 * reaches the caller only through the Handler, as an R.id message.
 */
package com.dalrino.android.provider;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.dalrino.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Fills the OCR language and OCR result type tables from raw resources.
 */
final class DatabaseCreateTask implements Runnable {
	/**
	 * Supplies both the Context used to open the raw resources and the open database; its database
	 * field must already be set when run starts.
	 */
	private DatabaseHelper databaseHelper;
	private final Handler handler;

	DatabaseCreateTask(final DatabaseHelper databaseHelper, final Handler handler) {
		this.databaseHelper = databaseHelper;
		this.handler = handler;
	}

	@Override
	public final void run() {
		try {
			InputStream inputStream;
			BufferedReader bufferedReader;
			String currentLine;
			String[] currentLineArray;
			ContentValues values;

			Log.d(ProviderContract.DATABASE_TAG, "Loading OCR languages...");

			inputStream = databaseHelper.context.getResources().openRawResource(
					R.raw.ocr_languages);
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			try {
				while((currentLine = bufferedReader.readLine()) != null) {
					// A line such as "a;b;c;d" splits into four fields, and an empty line gives an
					// empty array, so blank lines fall through the length check below.
					currentLineArray = TextUtils.split(currentLine, ";");
					// Lines with fewer than four fields are skipped without a log, and fields past
					// the fourth are ignored.
					if (currentLineArray.length >= 4) {
						values = new ContentValues();
						values.put(ProviderContract.COLUMN_NAME, currentLineArray[0]);
						values.put(ProviderContract.COLUMN_DISPLAY_NAME, currentLineArray[1]);
						values.put(ProviderContract.COLUMN_LOCALE, currentLineArray[2]);
						values.put(ProviderContract.COLUMN_DICTIONARY_SUPPORT, currentLineArray[3]);
						// insert returns -1 for a failed row; the failure is logged and the loop
						// goes on, so one bad line does not stop the load.
						if (databaseHelper.database.insert("OCRLanguage", null, values) < 0) {
							Log.e(ProviderContract.DATABASE_TAG, "unable to add OCR language: " 
									+ currentLineArray[0].trim());
						}
					}
				}
			} finally {
				// Closing the reader also closes the raw resource stream, and the finally block
				// does this even when a read throws.
				bufferedReader.close();
			}

			Log.d(ProviderContract.DATABASE_TAG, "DONE loading OCR languages.");

			Log.d(ProviderContract.DATABASE_TAG, "Loading result types...");

			inputStream = databaseHelper.context.getResources().openRawResource(
					R.raw.ocr_result_types);
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			try {
				while((currentLine = bufferedReader.readLine()) != null) {
					currentLineArray = TextUtils.split(currentLine, ";");
					// Result type lines need five fields, stored in this order as name, intent
					// name, MIME type, relative path and extension.
					if (currentLineArray.length >= 5) {
						values = new ContentValues();
						values.put(ProviderContract.COLUMN_NAME, currentLineArray[0]);
						values.put(ProviderContract.COLUMN_INTENT_NAME, currentLineArray[1]);
						values.put(ProviderContract.COLUMN_MIME_TYPE, currentLineArray[2]);
						values.put(ProviderContract.COLUMN_RELATIVE_PATH, currentLineArray[3]);
						values.put(ProviderContract.COLUMN_EXTENSION, currentLineArray[4]);
						if (databaseHelper.database.insert("OCRResultType", null, values) < 0) {
							Log.e(ProviderContract.DATABASE_TAG, "unable to add OCR result type: " 
									+ currentLineArray[0].trim());
						}
					}
				}
			} finally {
				bufferedReader.close();
			}

			Log.d(ProviderContract.DATABASE_TAG, "DONE loading OCR result types.");

			// Sent after both loops have finished, including when some rows were only logged as
			// failed.
			handler.sendEmptyMessage(R.id.db_created_successfully);

		} catch (IOException exception) {
			// The error message goes out before the rethrow, because the unchecked exception ends
			// the thread and the caller would otherwise get no message.
			handler.sendEmptyMessage(R.id.db_created_error);
			throw new RuntimeException(exception);
		}
	}
}
