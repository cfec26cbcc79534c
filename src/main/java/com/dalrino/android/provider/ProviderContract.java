/*
 * Holds the shared authority, the column names and the SQL that DatabaseHelper runs to build the
 * schema. The create statements make seven tables and an FTS3 search table that mirrors each
 * document's title and OCR text. Triggers keep that search table in step and cascade deletes from
 * Document and Tag to their dependents, and from Image to its files. The trigger name constants
 * are used for DROP TRIGGER on upgrade, so each must match the name inside its CREATE TRIGGER
 * string.
 */
package com.dalrino.android.provider;

/**
 * Contains constants relating to the database.
 */
public final class ProviderContract {
	/**
	 * Constants only; never instantiated.
	 */
	private ProviderContract() {}

	// authority
	public static final String AUTHORITY = "com.dalrino.android";

	// misc
	public static final String DATABASE_TAG = "DalriNoDatabase";
	/**
	 * DatabaseHelper accepts 1 as the only target version and throws on any other, so raising this
	 * needs a matching upgrade path there.
	 */
	public static final int DATABASE_VERSION = 1;

	/**
	 * Shared by OCRResultType, OCRLanguage and Tag; the seed task fills it from the first field of
	 * each resource line.
	 */
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_STATUS = "status";
	/**
	 * Document column that defaults to 0 when an insert leaves it out.
	 */
	public static final String COLUMN_CHANGED_SINCE_LAST_VIEWED = "changed_since_last_viewed";
	public static final String COLUMN_OCR_TEXT = "ocr_text";
	public static final String COLUMN_OCR_RESULT_FILEPATH = "ocr_result_filepath";
	/**
	 * Stored as a plain INTEGER with no REFERENCES clause, so SQLite does not check that the
	 * OCRResultType row exists; the same holds for the language id below.
	 */
	public static final String COLUMN_OCR_RESULT_TYPE_ID = "ocr_result_type_id";
	public static final String COLUMN_OCR_LANGUAGE_ID = "ocr_language_id";

	/**
	 * Tag and Document declare created and modified NOT NULL with no default, so inserts into
	 * those tables must supply both.
	 */
	public static final String COLUMN_CREATED = "created";
	public static final String COLUMN_MODIFIED = "modified";
	/**
	 * Used by Image, TagDocument and the search table; the Document delete trigger matches rows in
	 * all three on it.
	 */
	public static final String COLUMN_DOCUMENT_ID = "document_id";
	public static final String COLUMN_TAG_ID = "tag_id";
	public static final String COLUMN_ORIGINAL_FILEPATH = "original_filepath";
	/**
	 * The Image delete trigger removes the files named in this column and the next two;
	 * original_filepath is not among them.
	 */
	public static final String COLUMN_PREPARED_FILEPATH = "prepared_filepath";
	public static final String COLUMN_PREPARED_THUMB_FILEPATH = "prepared_thumb_filepath";
	public static final String COLUMN_OCR_PREPROCESSED_FILEPATH = "ocr_pre_processed_filepath";

	// full text search fields
	public static final String COLUMN_DOCUMENT_TITLE = "document_title";
	/**
	 * The search table uses these names, so the triggers copy title into document_title and
	 * ocr_text into document_text.
	 */
	public static final String COLUMN_DOCUMENT_TEXT = "document_text";

	// OCR Result Type fields
	public static final String COLUMN_INTENT_NAME = "intent_name";
	/**
	 * mime_type, relative_path and extension are NOT NULL in OCRResultType; of its text columns,
	 * only intent_name may be null.
	 */
	public static final String COLUMN_MIME_TYPE = "mime_type";
	public static final String COLUMN_RELATIVE_PATH = "relative_path";
	public static final String COLUMN_EXTENSION = "extension";

	// OcrLanguage fields
	public static final String COLUMN_DISPLAY_NAME = "display_name";
	public static final String COLUMN_LOCALE = "locale";
	/**
	 * Declared INTEGER NOT NULL; the seed task passes it as text, which SQLite's integer affinity
	 * stores as a number when the text is numeric.
	 */
	public static final String COLUMN_DICTIONARY_SUPPORT = "dictionary_support";

	// OCRResultTypeContract table
	public static final String SQL_CREATE_TABLE_OCRRESULTTYPE = "CREATE TABLE IF NOT EXISTS OCRResultType ( " +
			OcrResultTypeContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			COLUMN_NAME + " TEXT NOT NULL," +
			COLUMN_INTENT_NAME + " TEXT," +
			COLUMN_MIME_TYPE + " TEXT NOT NULL," +
			COLUMN_RELATIVE_PATH + " TEXT NOT NULL," +
			COLUMN_EXTENSION + " TEXT NOT NULL)";

	// OCRLanguageContract table
	public static final String SQL_CREATE_TABLE_OCRLANGUAGE = "CREATE TABLE IF NOT EXISTS OCRLanguage ( " + 
			OcrLanguageContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_NAME
			+ " TEXT KEY NOT NULL," + COLUMN_DISPLAY_NAME + " TEXT KEY NOT NULL," + 
			COLUMN_LOCALE + " TEXT KEY," + 
			COLUMN_DICTIONARY_SUPPORT + " INTEGER NOT NULL)";

	// TagContract table
	public static final String SQL_CREATE_TABLE_TAG = "CREATE TABLE IF NOT EXISTS Tag ( " +
			TagContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_NAME
			+ " TEXT KEY NOT NULL," + COLUMN_CREATED + " INTEGER NOT NULL," + COLUMN_MODIFIED
			+ " INTEGER NOT NULL)";

	// DocumentContract table
	public static final String SQL_CREATE_TABLE_DOCUMENT = 
			"CREATE TABLE IF NOT EXISTS Document ( " + DocumentContract._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_TITLE + " TEXT NOT NULL," + COLUMN_STATUS
			+ " INTEGER NOT NULL DEFAULT '1'," + COLUMN_CHANGED_SINCE_LAST_VIEWED
			+ " INTEGER DEFAULT '0'," + COLUMN_OCR_TEXT + " TEXT," +
			COLUMN_OCR_RESULT_FILEPATH + " TEXT," + COLUMN_OCR_RESULT_TYPE_ID
			+ " INTEGER," + COLUMN_OCR_LANGUAGE_ID + " INTEGER," + COLUMN_CREATED + " INTEGER NOT NULL,"
			+ COLUMN_MODIFIED + " INTEGER NOT NULL)";


	// the full text search table is named "FTS" + this
	public static final String SQL_SEARCH_TABLE = "dalrino_android";

	// create FTS table
	public static final String SQL_SEARCH_TABLE_COLUMNS = "(" + COLUMN_DOCUMENT_ID + ", "
			+ COLUMN_DOCUMENT_TITLE + ", " + COLUMN_DOCUMENT_TEXT + ");";

	// TagDocumentContract table
	public static final String SQL_CREATE_TABLE_TAGDOCUMENT = 
			"CREATE TABLE IF NOT EXISTS TagDocument ( " + COLUMN_TAG_ID
			+ " INTEGER NOT NULL," + COLUMN_DOCUMENT_ID
			+ " INTEGER NOT NULL," 
			+ "PRIMARY KEY (`tag_id`,`document_id`))";

	// ImageContract table
	public static final String SQL_CREATE_TABLE_IMAGE = 
			"CREATE TABLE IF NOT EXISTS Image ( " + ImageContract._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT ," + COLUMN_DOCUMENT_ID
			+ " INTEGER NOT NULL," + COLUMN_ORIGINAL_FILEPATH + " TEXT NOT NULL,"
			+ COLUMN_PREPARED_FILEPATH + " TEXT," + COLUMN_PREPARED_THUMB_FILEPATH + " TEXT,"
			+ COLUMN_OCR_PREPROCESSED_FILEPATH + " TEXT," + COLUMN_STATUS
			+ " INTEGER NOT NULL DEFAULT '1'," + COLUMN_CREATED + " INTEGER)";

	/**
	 * Keys on `id` rather than _id, unlike the other tables; a row inserted with no values gets
	 * trialMode 1 and nbrOCRProcessingAvailable 50. No code here inserts one.
	 */
	public static final String SQL_CREATE_TABLE_USER =
			"CREATE TABLE IF NOT EXISTS User ( " + 
					"`id` INTEGER PRIMARY KEY AUTOINCREMENT," +
					"`trialMode` BOOLEAN NOT NULL DEFAULT '1'," +
					"`nbrOCRProcessingAvailable` INTEGER NOT NULL DEFAULT '50'" +
					")";

	// triggers
	public static final String TRIGGER_DELETE_DOCUMENT_WITH_IMAGES_AND_TAG_DOCUMENTS
	= "delete_document_with_images_and_tag_documents";
	/**
	 * The insert trigger SQL spells this name literally instead of using the constant, so a rename
	 * needs both changed to keep DROP TRIGGER working.
	 */
	public static final String TRIGGER_UPDATE_OCR_FTS_ON_DOCUMENT_INSERT = "update_ocr_fts_on_document_insert";
	public static final String TRIGGER_UPDATE_OCR_FTS_ON_DOCUMENT_TITLE_UPDATE = "update_ocr_fts_on_document_title_update";
	public static final String TRIGGER_UPDATE_OCR_FTS_ON_DOCUMENT_OCR_TEXT_UPDATE = "update_ocr_fts_on_document_text_update";
	/**
	 * Each of these names is dropped by DatabaseHelper before the schema is rebuilt.
	 */
	public static final String TRIGGER_DELETE_IMAGES_WITH_FILES = "delete_images_with_files";
	public static final String TRIGGER_DELETE_TAG_WITH_TAG_DOCUMENTS = "delete_tag_with_tag_documents";

	// trigger SQL
	public static final String SQL_TRIGGER_UPDATE_OCR_FTS_ON_DOCUMENT_INSERT = 
			"CREATE TRIGGER IF NOT EXISTS update_ocr_fts_on_document_insert"
					+ " AFTER INSERT ON Document FOR EACH ROW BEGIN "
					+ " INSERT INTO FTS" + SQL_SEARCH_TABLE + " (" + COLUMN_DOCUMENT_ID + ", "
					+ COLUMN_DOCUMENT_TITLE + ", " + COLUMN_DOCUMENT_TEXT
					+ ") VALUES (NEW._id, NEW.title, NEW.ocr_text); END";

	/**
	 * Fires only when an UPDATE sets title, and rewrites document_title on the search row whose
	 * document_id equals the document's _id. Example: renaming document 8 updates the search row
	 * with document_id 8, while updates of other columns leave it alone.
	 */
	public static final String SQL_TRIGGER_UPDATE_OCR_FTS_ON_DOCUMENT_TITLE_UPDATE = 
			"CREATE TRIGGER IF NOT EXISTS " + TRIGGER_UPDATE_OCR_FTS_ON_DOCUMENT_TITLE_UPDATE
					+ " AFTER UPDATE OF " + COLUMN_TITLE
					+ " ON Document FOR EACH ROW BEGIN "
					+ " UPDATE " + "FTS" + SQL_SEARCH_TABLE + " SET " + COLUMN_DOCUMENT_TITLE
					+ " = New." + COLUMN_TITLE + " WHERE " + COLUMN_DOCUMENT_ID + " = New._id"
					+ "; END";

	/**
	 * Same pattern for ocr_text, so text written after OCR becomes searchable without any direct
	 * write to the search table.
	 */
	public static final String SQL_TRIGGER_UPDATE_OCR_FTS_ON_DOCUMENT_OCR_TEXT_UPDATE = 
			"CREATE TRIGGER IF NOT EXISTS " + TRIGGER_UPDATE_OCR_FTS_ON_DOCUMENT_OCR_TEXT_UPDATE
					+ " AFTER UPDATE OF " + COLUMN_OCR_TEXT
					+ " ON Document FOR EACH ROW BEGIN "
					+ " UPDATE " + "FTS" + SQL_SEARCH_TABLE + " SET " + COLUMN_DOCUMENT_TEXT
					+ " = New." + COLUMN_OCR_TEXT + " WHERE " + COLUMN_DOCUMENT_ID + " = New._id"
					+ "; END";

	/**
	 * Runs before the Document row is removed. It deletes the document's Image rows, which fires
	 * the image trigger and removes their files, then its TagDocument links and its search row,
	 * all matched on OLD._id.
	 */
	public static final String SQL_TRIGGER_DELETE_DOCUMENT_WITH_IMAGES_AND_TAG_DOCUMENTS = 
			"CREATE TRIGGER IF NOT EXISTS "
					+ TRIGGER_DELETE_DOCUMENT_WITH_IMAGES_AND_TAG_DOCUMENTS
					+ " BEFORE DELETE ON Document FOR EACH ROW BEGIN "
					+ "DELETE FROM Image WHERE Image"
					+ "." + COLUMN_DOCUMENT_ID + " = OLD._id; "
					+ "DELETE FROM TagDocument"
					+ " WHERE TagDocument." + COLUMN_DOCUMENT_ID
					+ " = OLD._id; "
					+ "DELETE FROM FTS" + SQL_SEARCH_TABLE + " WHERE"
					+ " FTS" + SQL_SEARCH_TABLE + "." + COLUMN_DOCUMENT_ID + " = OLD._id; END";

	/**
	 * Uses the custom _DELETE_FILE() SQL function to remove the files of a deleted image.
	 */ 
	public static final String SQL_TRIGGER_DELETE_IMAGES_WITH_FILES = 
			"CREATE TRIGGER IF NOT EXISTS " + 
					TRIGGER_DELETE_IMAGES_WITH_FILES + " DELETE ON Image BEGIN SELECT _DELETE_FILE("
					+ "OLD." + COLUMN_OCR_PREPROCESSED_FILEPATH + ");" + " SELECT _DELETE_FILE("
					+ "OLD." + COLUMN_PREPARED_THUMB_FILEPATH + ");"
					+ " SELECT _DELETE_FILE(OLD." + COLUMN_PREPARED_FILEPATH + "); END";

	/**
	 * Removes only the tag's TagDocument links; the tagged documents remain.
	 */
	public static final String SQL_TRIGGER_DELETE_TAG_WITH_TAG_DOCUMENTS = 
			"CREATE TRIGGER IF NOT EXISTS " + TRIGGER_DELETE_TAG_WITH_TAG_DOCUMENTS
					+ " BEFORE DELETE ON Tag FOR EACH ROW BEGIN "
					+ "DELETE FROM TagDocument WHERE TagDocument.tag_id = OLD._id; END";
}
