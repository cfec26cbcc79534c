/*
 * Runs when the dashboard's default-data load reports back, with the Message's what field choosing
 * the case. On success it finds the OCR language row whose locale equals the device's three-letter
 * ISO language code and stores that row's id in the dashboard settings. On error it logs and
 * finishes the dashboard, and any other code is ignored.
 */
package com.dalrino.android.ui;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrino.android.R;
import com.dalrino.android.provider.OcrLanguageContract;

import java.util.Locale;

/**
 * Handles the result of loading the database with default data. On
 * "db_created_successfully" the OCR language of the default locale is stored,
 * on "db_created_error" the activity is finished.
 */
public final class DashboardHandler extends Handler {

	private final String logTag = DashboardHandler.class.getSimpleName();
	private final DashboardActivity dashboard;

	DashboardHandler(DashboardActivity dashboardActivity) {
		this.dashboard = dashboardActivity;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
			case R.id.db_created_successfully:
				Log.d(logTag, "Got db created successfully message");
				String[] projection = OcrLanguageContract.PROJECTION;
				String where = "locale = ?";
				Locale locale = Locale.getDefault();
				// getISO3Language yields a three-letter code such as "eng", so the locale column
				// must hold codes in that form to match.
				String langId = locale.getISO3Language();
				String[] selectionArgs = new String[] {
						langId};
				Cursor cursor = dashboard.contentResolver.query(OcrLanguageContract.CONTENT_URI, projection, where, selectionArgs, null);
				// With no matching row the stored OCR language stays as it was.
				if (cursor != null && cursor.moveToFirst()) {
					int id = cursor.getInt(0);
					dashboard.settings.setOcrLanguage(id);
				}
				if (cursor != null) cursor.close();
				break;
			case R.id.db_created_error:
				Log.d(logTag, "Got db created error message");
				Log.e(logTag, "Failed to load initial Data, stopping application.");
				dashboard.finish();
				break;
			default:
				break;
		}
	}
}
