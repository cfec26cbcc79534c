package com.dalrino.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

/**
 * Every schema change goes through upgradeDatabase, whether the file is new or already exists.
 */
final class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Set in onCreate and by DatabaseManager.createDatabaseAsync, so also for a file that already
	 * exists. DatabaseCreateTask inserts through this handle.
	 */
	SQLiteDatabase database;
	final Context context;

	DatabaseHelper(Context context) {
		super(context, "dalrino.db", null, ProviderContract.DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * The only accepted target is version 1, and a downgrade throws. The schema is rebuilt only
	 * when oldVersion is 0 or less, which is what onCreate passes. An upgrade from 1 to 1 changes
	 * nothing.
	 */
	private static void upgradeDatabase(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		int versionsSupported = 1;
		if (newVersion != versionsSupported) {
			Log.e(ProviderContract.DATABASE_TAG,
					"Illegal update request. Got " + newVersion
							+ ", expected " + versionsSupported);

			throw new IllegalArgumentException();
		} else if (oldVersion > newVersion) {
			Log.e(ProviderContract.DATABASE_TAG,
					"Illegal update request: can't downgrade from "
							+ oldVersion + " to " + newVersion
							+ ". Did you forget to wipe data?");

			throw new IllegalArgumentException();
		} else {
			// The rebuild drops every table and trigger first, so any rows already in the file are
			// lost.
			if (oldVersion <= 0) {
				Log.i(ProviderContract.DATABASE_TAG, "Upgrading dalrino" +
					" database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data");

				// Drop tables
				db.execSQL("DROP TABLE IF EXISTS TagDocument");
				db.execSQL("DROP TABLE IF EXISTS Tag");
				db.execSQL("DROP TABLE IF EXISTS OCRLanguage");

				// Drop triggers
				db.execSQL("DROP TRIGGER IF EXISTS " + 
					ProviderContract.TRIGGER_DELETE_TAG_WITH_TAG_DOCUMENTS);

				// Drop other tables and triggers
				db.execSQL("DROP TABLE IF EXISTS Document");
				db.execSQL("DROP TRIGGER IF EXISTS " + 
					ProviderContract.TRIGGER_DELETE_DOCUMENT_WITH_IMAGES_AND_TAG_DOCUMENTS);

				// Drop other tables and triggers
				db.execSQL("DROP TABLE IF EXISTS Image");
				db.execSQL("DROP TRIGGER IF EXISTS " + 
					ProviderContract.TRIGGER_DELETE_IMAGES_WITH_FILES);

				db.execSQL("DROP TABLE IF EXISTS OCRResultType");
				db.execSQL("DROP TABLE IF EXISTS User");
				db.execSQL("DROP TABLE IF EXISTS FTS" + 
					ProviderContract.SQL_SEARCH_TABLE);
				db.execSQL("DROP TRIGGER IF EXISTS "
						+ ProviderContract.TRIGGER_UPDATE_OCR_FTS_ON_DOCUMENT_INSERT);
				db.execSQL("DROP TRIGGER IF EXISTS "
						+ ProviderContract.TRIGGER_UPDATE_OCR_FTS_ON_DOCUMENT_TITLE_UPDATE);
				db.execSQL("DROP TRIGGER IF EXISTS "
						+ ProviderContract.TRIGGER_UPDATE_OCR_FTS_ON_DOCUMENT_OCR_TEXT_UPDATE);


				// create the tables
				db.execSQL(ProviderContract.SQL_CREATE_TABLE_OCRRESULTTYPE);
				db.execSQL(ProviderContract.SQL_CREATE_TABLE_OCRLANGUAGE);
				db.execSQL(ProviderContract.SQL_CREATE_TABLE_TAG);
				db.execSQL(ProviderContract.SQL_CREATE_TABLE_DOCUMENT);
				// The FTS table is created before the triggers that write into it.
				db.execSQL("CREATE VIRTUAL TABLE FTS" + 
					ProviderContract.SQL_SEARCH_TABLE + " USING fts3 " + 
					ProviderContract.SQL_SEARCH_TABLE_COLUMNS);
				db.execSQL(ProviderContract.SQL_CREATE_TABLE_TAGDOCUMENT);
				db.execSQL(ProviderContract.SQL_CREATE_TABLE_IMAGE);
				db.execSQL(ProviderContract.SQL_CREATE_TABLE_USER);

				// on insertion of a document, load the document into the OCR full text search.
				db.execSQL(ProviderContract.SQL_TRIGGER_UPDATE_OCR_FTS_ON_DOCUMENT_INSERT);
				// after every update to a document title, update OCR full text search table.
				db.execSQL(ProviderContract.SQL_TRIGGER_UPDATE_OCR_FTS_ON_DOCUMENT_TITLE_UPDATE);
				// after every update to a document text, update OCR full text search table.
				db.execSQL(ProviderContract.SQL_TRIGGER_UPDATE_OCR_FTS_ON_DOCUMENT_OCR_TEXT_UPDATE);
				// prior to deleting a document, delete all associated images, tag documents and search rows.
				db.execSQL(ProviderContract.SQL_TRIGGER_DELETE_DOCUMENT_WITH_IMAGES_AND_TAG_DOCUMENTS);
				// on deleting an image, delete its pre-processed, thumbnail and prepared files.
				db.execSQL(ProviderContract.SQL_TRIGGER_DELETE_IMAGES_WITH_FILES);
				// prior to deleting a tag, delete all associated tag documents.
				db.execSQL(ProviderContract.SQL_TRIGGER_DELETE_TAG_WITH_TAG_DOCUMENTS);
			}
		}
	}

	/**
	 * Registers _DELETE_FILE(path), which the image delete trigger calls for each file of a page.
	 * A null path or a missing file is no error.
	 */
	@Override
	public final void onConfigure(SQLiteDatabase db) {
		db.setCustomScalarFunction("_DELETE_FILE", path -> {
			if (path != null) {
				new File(path).delete();
			}
			return null;
		});
	}

	// create database
	@Override
	public final void onCreate(SQLiteDatabase db) {
		// Keep this handle for DatabaseCreateTask to seed the lookup tables. Passing 0 selects the
		// full rebuild.
		database = db;
		upgradeDatabase(database, 0, ProviderContract.DATABASE_VERSION);
	}

	/**
	 * Any target other than version 1 throws here, as does a downgrade.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		upgradeDatabase(db, oldVersion, newVersion);
	}

}
