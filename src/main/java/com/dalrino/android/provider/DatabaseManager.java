/*
 * Gives the provider table-level update, delete, insert and query calls over one DatabaseHelper,
 * plus the call that seeds the lookup tables. Each method asks the helper for a database when it
 * runs, so the first call of any of them may create the schema through onCreate.
 * createDatabaseAsync stores the opened handle in the helper, and DatabaseCreateTask writes
 * through that handle on its own thread.
 */
package com.dalrino.android.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.util.Log;

/**
 * Manages the database.
 *
 */
public final class DatabaseManager {
	private final DatabaseHelper dbHelper;

	public DatabaseManager(final Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	public final int update(final String table, ContentValues values,
			String selection, String[] selectionArgs) {
		SQLiteDatabase database = dbHelper
				.getWritableDatabase();
		// Returns the number of changed rows; a null selection updates every row of the table.
		int count = database.update(table, values, selection,
				selectionArgs);
		return count;
	}

	public final int delete(final String table, String selection,
			String[] selectionArgs) {
		SQLiteDatabase database = dbHelper
				.getWritableDatabase();
		// Deleting Document, Image or Tag rows fires the cascade triggers defined in
		// ProviderContract, so more rows and files than the count shows may go.
		int count = database.delete(table, selection, selectionArgs);
		return count;
	}

	public final long insert(final String table, ContentValues contentValues) {
		ContentValues values;
		long ret = 0;

		if (contentValues != null) {
			// Copies the values so that adding _id for a Document does not change the caller's
			// ContentValues.
			values = new ContentValues(contentValues);
		} else {
			values = new ContentValues();
		}

		SQLiteDatabase sqlDatabase = dbHelper.getWritableDatabase();

		// Document ids are assigned from the table's sequence
		if (table.equals("Document")) {
			// sqlite_sequence keeps the largest AUTOINCREMENT id ever used for Document, and
			// ifnull gives 0 before the first insert. Example: with seq 7, _id 8 is put, ret
			// starts at 7 and the method returns 8.
			String query = "select ifnull(max(seq), 0) from sqlite_sequence where name = 'Document'";
			SQLiteStatement sqLiteStatement = sqlDatabase.compileStatement(query);
			long queryReturn = sqLiteStatement.simpleQueryForLong();
			sqLiteStatement.close();
			Log.d(ProviderContract.DATABASE_TAG, "Document sequence returned " + queryReturn);
			values.put(DocumentContract._ID, queryReturn + 1);
			ret = queryReturn;
		}

		long result = sqlDatabase.insert(table, null, values);
		// insert yields -1 on failure; a row id of 0 is also treated as failure here.
		if (result <= 0) {
			throw new SQLException("Failed to insert row into " + table);
		}

		if (table.equals("Document")) {
			ret ++;
		} else {
			ret = result;
		}

		return ret;
	}

	public final Cursor query(final SQLiteQueryBuilder qb, String selection,
			String[] selectionArgs, String[] columns, String sortOrder) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor ret = qb.query(db, columns, selection, selectionArgs, null,
				null, sortOrder);
		if (ret != null) {
			return ret;
		} else {
			return null;
		}
	}

	/**
	 * The first writable open runs onCreate when the file is new. Its result is the handle the task
	 * writes through, also when the file already exists. The seeding thread starts only if that
	 * open returns non-null.
	 */
	public final boolean createDatabaseAsync(final Handler handler) {
		boolean result = false;
		if ((dbHelper.database = dbHelper.getWritableDatabase()) != null) {
			// The thread is not joined: true means seeding has started, and its result arrives
			// later as a Handler message.
			new Thread(new DatabaseCreateTask(dbHelper, handler)).start();
			result = true;
		}
		return result;
	}

}
