/*
 * Exposes the app's SQLite tables (tags, documents, tag-document links, images, OCR result types
 * and OCR languages) and a full-text search table through content URIs under the
 * com.dalrino.android authority. A static UriMatcher turns each path into an integer code. Every
 * CRUD method switches on that code to choose the table, the id filter taken from the path and,
 * for queries, a projection map and default sort order. All SQL goes through the DatabaseManager
 * assigned in onCreate. Writes that change rows notify observers of the request URI, query cursors
 * register that URI, and any unmatched URI throws IllegalArgumentException.
 */
package com.dalrino.android.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class DalriNoProvider extends ContentProvider {

	private String logTag = "DalriNoProvider";

	/**
	 * Handles all table access for this provider; it is assigned in onCreate, and every CRUD
	 * method dereferences it.
	 */
	private DatabaseManager databaseManager;

	private static Uri baseUri =
			Uri.parse("content://com.dalrino.android/dalrino");

	/**
	 * Match codes are grouped in tens per resource: within a group 0 is the whole collection, 1 is
	 * a single row by numeric id, and higher values are filtered, joined or suggestion views.
	 */
	private static final int SEARCH = 0;
	private static final int SEARCH_ID = 1;
	private static final int SEARCH_QUERY = 2;
	private static final int SEARCH_SHORTCUT = 3;

	private static final int TAGS = 10;
	private static final int TAGS_ID = 11;
	private static final int TAGS_FOR_DOCUMENT = 12;

	private static final int TAGDOCUMENTS = 20;
	private static final int TAGDOCUMENTS_ID = 21;

	private static final int DOCUMENTS = 30;
	private static final int DOCUMENTS_ID = 31;
	private static final int DOCUMENTS_FULL = 32;
	private static final int DOCUMENTS_FULL_ID = 33;
	private static final int DOCUMENTS_FULL_FOR_TAG_ID = 34;

	private static final int IMAGES = 40;
	private static final int IMAGES_ID = 41;

	private static final int OCR_RESULT_TYPES = 50;
	private static final int OCR_RESULT_TYPES_ID = 51;

	private static final int OCR_LANGUAGES = 60;
	private static final int OCR_LANGUAGES_ID = 61;

	/**
	 * Built once in the static block; match() returns one of the codes above or NO_MATCH, which
	 * falls to the default branch of every switch and throws.
	 */
	private static final UriMatcher uriMatcher;

	/**
	 * Each map turns the public column names a caller requests into SQL expressions, usually
	 * qualified with the table name so joins stay unambiguous; SQLiteQueryBuilder rewrites the
	 * projection through the map and rejects a requested column that has no key in it.
	 */
	private static HashMap tagProjectionMap;
	private static HashMap documentProjectionMap;
	private static HashMap documentFullProjectionMap;
	private static HashMap tagDocumentProjectionMap;
	private static HashMap imageProjectionMap;
	private static HashMap ocrResultTypeProjectionMap;
	private static HashMap ocrLanguageProjectionMap;
	private static HashMap searchProjectionMap;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI("com.dalrino.android", "search", SEARCH);
		uriMatcher.addURI("com.dalrino.android", "search/#", SEARCH_ID);
		// The search framework may send suggestion URIs with or without a trailing query segment,
		// so both forms share one code; query reads the typed text from selectionArgs, not from
		// the path.
		uriMatcher.addURI("com.dalrino.android", SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_QUERY);
		uriMatcher.addURI("com.dalrino.android", SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_QUERY);
		// For shortcut URIs, query reads the FTS rowid from the last path segment.
		uriMatcher.addURI("com.dalrino.android", SearchManager.SUGGEST_URI_PATH_SHORTCUT, SEARCH_SHORTCUT);
		uriMatcher.addURI("com.dalrino.android", SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SEARCH_SHORTCUT);

		uriMatcher.addURI("com.dalrino.android", "tag", TAGS);
		uriMatcher.addURI("com.dalrino.android", "tag/#", TAGS_ID);
		// This does not clash with tag/#, because # matches only digits and "document" is not
		// numeric; query reads the document id from path segment 2.
		uriMatcher.addURI("com.dalrino.android", "tag/document/#", TAGS_FOR_DOCUMENT);

		uriMatcher.addURI("com.dalrino.android", "tag_document", TAGDOCUMENTS);
		uriMatcher.addURI("com.dalrino.android", "tag_document/#", TAGDOCUMENTS_ID);

		uriMatcher.addURI("com.dalrino.android", "document", DOCUMENTS);
		uriMatcher.addURI("com.dalrino.android", "document/#", DOCUMENTS_ID);

		uriMatcher.addURI("com.dalrino.android", "document_full", DOCUMENTS_FULL);
		// document_full/tag/# and document_full/# stay distinct for the same reason: # cannot
		// match "tag". query reads the tag id from segment 2 and the document id from segment 1.
		uriMatcher.addURI("com.dalrino.android", "document_full/tag/#", DOCUMENTS_FULL_FOR_TAG_ID);
		uriMatcher.addURI("com.dalrino.android", "document_full/#", DOCUMENTS_FULL_ID);

		uriMatcher.addURI("com.dalrino.android", "image", IMAGES);
		uriMatcher.addURI("com.dalrino.android", "image/#", IMAGES_ID);

		uriMatcher.addURI("com.dalrino.android", "ocr_result_type", OCR_RESULT_TYPES);
		uriMatcher.addURI("com.dalrino.android", "ocr_result_type/#", OCR_RESULT_TYPES_ID);

		uriMatcher.addURI("com.dalrino.android", "ocr_language", OCR_LANGUAGES);
		uriMatcher.addURI("com.dalrino.android", "ocr_language/#", OCR_LANGUAGES_ID);

		tagProjectionMap = new HashMap();
		tagProjectionMap.put("_id", "Tag._id"); //_id is required for cursor adapters
        tagProjectionMap.put("name", "Tag.name");
        tagProjectionMap.put("created", "Tag.created");
        tagProjectionMap.put("modified", "Tag.modified");

        documentProjectionMap = new HashMap();
        documentProjectionMap.put("_id", "Document._id"); //_id is required for cursor adapters
        documentProjectionMap.put("title", "Document.title");
        documentProjectionMap.put("status", "Document.status");
        documentProjectionMap.put("changed_since_last_viewed", "Document.changed_since_last_viewed");
        documentProjectionMap.put("ocr_text", "Document.ocr_text");
        documentProjectionMap.put("ocr_result_type_id", "Document.ocr_result_type_id");
        documentProjectionMap.put("ocr_language_id", "Document.ocr_language_id");
        documentProjectionMap.put("ocr_result_filepath", "Document.ocr_result_filepath");
        documentProjectionMap.put("created", "Document.created");
        documentProjectionMap.put("modified", "Document.modified");

        // Holds every key of the document map plus five OCRResultType columns, for the LEFT JOIN
        // in query; documents with no matching result type get null in those five. The key "name"
        // here is the result type's name.
        documentFullProjectionMap = new HashMap();
        documentFullProjectionMap.put("_id", "Document._id"); //_id is required for cursor adapters
        documentFullProjectionMap.put("title", "Document.title");
        documentFullProjectionMap.put("status", "Document.status");
        documentFullProjectionMap.put("changed_since_last_viewed", "Document.changed_since_last_viewed");
        documentFullProjectionMap.put("ocr_text", "Document.ocr_text");
        documentFullProjectionMap.put("ocr_result_type_id", "Document.ocr_result_type_id");
        documentFullProjectionMap.put("ocr_language_id", "Document.ocr_language_id");
        documentFullProjectionMap.put("ocr_result_filepath", "Document.ocr_result_filepath");
        documentFullProjectionMap.put("created", "Document.created");
        documentFullProjectionMap.put("modified", "Document.modified");
        documentFullProjectionMap.put("name", "OCRResultType.name");
        documentFullProjectionMap.put("intent_name", "OCRResultType.intent_name");
        documentFullProjectionMap.put("mime_type", "OCRResultType.mime_type");
        documentFullProjectionMap.put("relative_path", "OCRResultType.relative_path");
        documentFullProjectionMap.put("extension", "OCRResultType.extension");

        tagDocumentProjectionMap = new HashMap();
        // The link table is addressed by its SQLite rowid, which is given the _id name callers
        // expect; delete and update also filter this table on rowid.
        tagDocumentProjectionMap.put("_id", "TagDocument.rowid AS _id"); //_id is required for cursor adapters
        tagDocumentProjectionMap.put("tag_id", "TagDocument.tag_id");
        tagDocumentProjectionMap.put("document_id", "TagDocument.document_id");

        imageProjectionMap = new HashMap();
        imageProjectionMap.put("_id", "Image._id"); //_id is required for cursor adapters
        imageProjectionMap.put("document_id", "Image.document_id");
        imageProjectionMap.put("status", "Image.status");
        imageProjectionMap.put("original_filepath", "Image.original_filepath");
        imageProjectionMap.put("prepared_filepath", "Image.prepared_filepath");
        imageProjectionMap.put("prepared_thumb_filepath", "Image.prepared_thumb_filepath");
        imageProjectionMap.put("ocr_pre_processed_filepath", "Image.ocr_pre_processed_filepath");
        imageProjectionMap.put("created", "Image.created");

        ocrResultTypeProjectionMap = new HashMap();
        ocrResultTypeProjectionMap.put("_id", "OCRResultType._id"); //_id is required for cursor adapters
        ocrResultTypeProjectionMap.put("name", "OCRResultType.name");
        ocrResultTypeProjectionMap.put("intent_name", "OCRResultType.intent_name");
        ocrResultTypeProjectionMap.put("mime_type", "OCRResultType.mime_type");
        ocrResultTypeProjectionMap.put("relative_path", "OCRResultType.relative_path");
        ocrResultTypeProjectionMap.put("extension", "OCRResultType.extension");

        ocrLanguageProjectionMap = new HashMap();
        ocrLanguageProjectionMap.put("_id", "OCRLanguage._id"); //_id is required for cursor adapters
        ocrLanguageProjectionMap.put("name", "OCRLanguage.name");
        ocrLanguageProjectionMap.put("display_name", "OCRLanguage.display_name");
        ocrLanguageProjectionMap.put("locale", "OCRLanguage.locale");
        ocrLanguageProjectionMap.put("dictionary_support", "OCRLanguage.dictionary_support");

        // Keys for the FTS table are unqualified, because each search query reads that single
        // table.
        searchProjectionMap = new HashMap();
        searchProjectionMap.put("_id", "rowid AS _id");
        searchProjectionMap.put("document_id", "document_id");
        searchProjectionMap.put("document_title", "document_title");
        searchProjectionMap.put("document_text", "document_text");

        // replaces the plain document_text mapping with a highlighted snippet
        searchProjectionMap.put("document_text",
				"snippet(" + "FTS" + ProviderContract.SQL_SEARCH_TABLE + ", '[', ']', '...') AS " +
				"document_text");

        // These aliases are the columns the search framework reads: the intent data id carries
        // document_id, the shortcut id carries the rowid, text 1 the title, and text 2 the stored
        // document_text column (an SQL alias in one result column cannot be referenced by another,
        // so this is not the snippet).
        searchProjectionMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                "document_id" + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        searchProjectionMap.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                "rowid AS " + SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
        searchProjectionMap.put(SearchManager.SUGGEST_COLUMN_TEXT_1,
                "document_title" + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
        searchProjectionMap.put(SearchManager.SUGGEST_COLUMN_TEXT_2,
                "document_text" + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_2);
	}

	/**
	 * Fetches one FTS row by rowid, bound as an argument rather than spliced into the SQL. The
	 * projection names keys of searchProjectionMap, such as document_title, and no sort order is
	 * applied.
	 */
	private Cursor queryByRowId(String rowId, String[] projection) {
        Cursor cursor = null;
        String[] selectionArgs = { rowId };
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("FTS" + ProviderContract.SQL_SEARCH_TABLE);
        qb.setProjectionMap(searchProjectionMap);
        cursor = databaseManager.query(qb, "rowid = ?", selectionArgs, projection, null);
        return cursor;
    }

    private Cursor queryByMatch(String query, String[] projection) {
        Cursor cursor = null;
        // The trailing '*' turns the last term into a prefix match, so the typed text "inv"
        // becomes "inv*" and matches any token that starts with inv.
        String[] selectionArgs = { query + "*" };
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("FTS" + ProviderContract.SQL_SEARCH_TABLE);
        qb.setProjectionMap(searchProjectionMap);
        cursor = databaseManager.query(qb, "FTS" + ProviderContract.SQL_SEARCH_TABLE + " MATCH ?", selectionArgs, projection, null);
        return cursor;
    }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Collection codes pass the caller's selection through unchanged. Id codes take the id
		// from path segment 1 and AND it with any caller selection in parentheses, so an OR inside
		// the selection cannot widen the match. Example: tag/7 with selection "name = ?" deletes
		// where "_id=7 AND (name = ?)". Search, joined views, TAGS_FOR_DOCUMENT and OCR result
		// types have no case here and throw.
		int count;
        String segment;
        switch (uriMatcher.match(uri)) {
	        case TAGS:
	            count = databaseManager.delete("Tag", selection, selectionArgs);
	            break;
	        case TAGS_ID:
	            segment = uri.getPathSegments().get(1);
	            count = databaseManager.delete("Tag",
	                "_id" + "=" + segment
	                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
	                selectionArgs);
	            break;
	        case TAGDOCUMENTS:
	            count = databaseManager.delete("TagDocument", selection, selectionArgs);
	            break;
	        case TAGDOCUMENTS_ID:
	            segment = uri.getPathSegments().get(1);
	            // TagDocument rows are matched on rowid, which is the column
	            // tagDocumentProjectionMap exposes as _id.
	            count = databaseManager.delete("TagDocument",
	                "rowid" + "=" + segment
	                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
	                selectionArgs);
	            break;
	        case DOCUMENTS:
	            count = databaseManager.delete("Document", selection, selectionArgs);
	            break;
	        case DOCUMENTS_ID:
	            segment = uri.getPathSegments().get(1);
	            count = databaseManager.delete("Document",
	                "_id" + "=" + segment
	                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
	                selectionArgs);
	            break;
	        case IMAGES:
	        	count = databaseManager.delete("Image", selection, selectionArgs);
	        	break;
	        case IMAGES_ID:
	        	segment = uri.getPathSegments().get(1);
	            count = databaseManager.delete("Image",
	                "_id" + "=" + segment
	                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
	                selectionArgs);
	            break;
	        case OCR_LANGUAGES:
	        	count = databaseManager.delete("OCRLanguage", selection, selectionArgs);
	        	break;
	        case OCR_LANGUAGES_ID:
	        	segment = uri.getPathSegments().get(1);
	            count = databaseManager.delete("OCRLanguage",
	                "_id" + "=" + segment
	                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
	                selectionArgs);
	            break;
	        default:
	            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers hear of the delete only when rows were removed. The notification goes to the
        // exact request URI, so observers of its ancestors registered for descendants also receive
        // it, but a cursor from a different path, such as document_full, does not.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
	}

	@Override
	public String getType(Uri uri) {
		// Collection and filtered-list codes return a vnd.android.cursor.dir type and single-row
		// codes a vnd.android.cursor.item type. TAGS_FOR_DOCUMENT and DOCUMENTS_FULL_FOR_TAG_ID
		// return lists, so they share the dir type of their base resource, while the two
		// suggestion codes use the search framework's suggest subtype.
		String URLtype;
		switch (uriMatcher.match(uri)) {
        	case SEARCH:
        		URLtype = "vnd.android.cursor.dir/vnd.dalrino.documentssearch";
        		break;
        	case SEARCH_ID:
        		URLtype = "vnd.android.cursor.item/vnd.dalrino.documentssearch";
        		break;
        	case SEARCH_QUERY:
        		URLtype = "vnd.android.cursor.dir/vnd.android.search.suggest";
			break;
        	case SEARCH_SHORTCUT:
        		URLtype = "vnd.android.cursor.item/vnd.android.search.suggest";
			break;
        	case TAGS:
        		URLtype = "vnd.android.cursor.dir/vnd.dalrino.tag";
			break;
        	case TAGS_ID:
        		URLtype = "vnd.android.cursor.item/vnd.dalrino.tag";
			break;
        	case TAGS_FOR_DOCUMENT:
        		URLtype = "vnd.android.cursor.dir/vnd.dalrino.tag";
			break;
        	case TAGDOCUMENTS:
        		URLtype = "vnd.android.cursor.dir/vnd.dalrino.tagdocument";
			break;
        	case TAGDOCUMENTS_ID:
        		URLtype = "vnd.android.cursor.item/vnd.dalrino.tagdocument";
			break;
        	case DOCUMENTS:
        		URLtype = "vnd.android.cursor.dir/vnd.dalrino.document";
			break;
        	case DOCUMENTS_ID:
        		URLtype = "vnd.android.cursor.item/vnd.dalrino.document";
			break;
        	case DOCUMENTS_FULL:
        		URLtype = "vnd.android.cursor.dir/vnd.dalrino.document_full";
			break;
        	case DOCUMENTS_FULL_ID:
        		URLtype = "vnd.android.cursor.item/vnd.dalrino.document_full";
			break;
        	case DOCUMENTS_FULL_FOR_TAG_ID:
        		URLtype = "vnd.android.cursor.dir/vnd.dalrino.document_full";
			break;
        	case IMAGES:
        		URLtype = "vnd.android.cursor.dir/vnd.dalrino.image";
			break;
        	case IMAGES_ID:
        		URLtype = "vnd.android.cursor.item/vnd.dalrino.image";
			break;
        	case OCR_RESULT_TYPES:
        		URLtype = "vnd.android.cursor.dir/vnd.dalrino.ocr.result.type";
			break;
        	case OCR_RESULT_TYPES_ID:
        		URLtype = "vnd.android.cursor.item/vnd.dalrino.ocr.result.type";
			break;
        	case OCR_LANGUAGES:
        		URLtype = "vnd.android.cursor.dir/vnd.dalrino.ocr_language";
			break;
        	case OCR_LANGUAGES_ID:
        		URLtype = "vnd.android.cursor.item/vnd.dalrino.ocr_language";
			break;
        	default:
        		throw new IllegalArgumentException("Unknown URL " + uri);
		}

		return URLtype;
	}

	/**
	 * It is not recommended to call this directly from the UI thread--
	 * instead wrap this with an AsyncTask
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Only collection codes accept inserts; id URIs and views throw. On success the result is
		// the resource's contract CONTENT_URI with the new rowid appended. Otherwise it is null,
		// because a non-positive rowId counts as failure.
		Uri newUri = null;
        long rowId;
        switch (uriMatcher.match(uri)) {
	        case TAGS:
	        	// a tag is only inserted if no tag with the same name exists yet
		        String[] projection = TagContract.PROJECTION;
		        String selection = "name = ?";
		        // The cast requires name to be stored as a String; a value of any other type fails
		        // with ClassCastException.
		        String[] selectionArgs = { (String) initialValues.get("name") };
		        // Runs the existence check through this provider's own query on the tag
		        // collection; the cursor is closed below on both branches.
		        Cursor cursor = query(TagContract.CONTENT_URI, projection, selection, selectionArgs, null);
		        if (cursor != null && cursor.moveToFirst()) {
		        	// A duplicate name returns null, the same result as a failed insert, and sends
		        	// no notification.
		        	newUri = null;
		        } else {
		        	rowId = databaseManager.insert("Tag", initialValues);
	        		if (rowId > 0) {
	                    newUri = ContentUris.withAppendedId(TagContract.CONTENT_URI, rowId);
	                }
		        }
		        if (cursor != null) {
		        	cursor.close();
		        }
	        	break;
	        case TAGDOCUMENTS:
	        	rowId = databaseManager.insert("TagDocument", initialValues);
	        	if (rowId > 0) {
                    newUri = ContentUris.withAppendedId(TagDocumentContract.CONTENT_URI, rowId);
                }
	        	break;
	        case DOCUMENTS:
	        	rowId = databaseManager.insert("Document", initialValues);
	            if (rowId > 0) {
                    newUri = ContentUris.withAppendedId(DocumentContract.CONTENT_URI, rowId);
	            }
	            break;
	        case IMAGES:
	        	rowId = databaseManager.insert("Image", initialValues);
	            if (rowId > 0) {
                    newUri = ContentUris.withAppendedId(ImageContract.CONTENT_URI, rowId);
	            }
	            break;
	        case OCR_RESULT_TYPES:
	        	rowId = databaseManager.insert("OCRResultType", initialValues);
	            if (rowId > 0) {
                    newUri = ContentUris.withAppendedId(OcrResultTypeContract.CONTENT_URI, rowId);
	            }
	        	break;
	        case OCR_LANGUAGES:
	        	rowId = databaseManager.insert("OCRLanguage", initialValues);
	            if (rowId > 0) {
                    newUri = ContentUris.withAppendedId(OcrLanguageContract.CONTENT_URI, rowId);
	            }
	        	break;
	        default:
	            throw new IllegalArgumentException("Unknown Uri: " + uri);
        }

	    // The notification targets the collection URI passed in, not the new row's URI; observers
	    // of the collection therefore hear of every successful insert.
	    if (newUri != null) {
	    	getContext().getContentResolver().notifyChange(uri, null);
	    }
        return newUri;
	}

	/**
	 * It is not recommended to call this directly from the UI thread--
	 * instead wrap this with an AsyncTask
	 */
	@Override
	public boolean onCreate() {
		// Returning true reports to the platform that the provider loaded.
		databaseManager = new DatabaseManager(getContext());
		return true;
	}

	/**
	 * It is not recommended to call this directly from the UI thread--
	 * instead wrap this with an AsyncTask
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Search codes return straight from the FTS helpers and skip the sort and notification
		// steps below. Every other code sets up qb with a table, a projection map, an optional id
		// filter and a default order, then reaches one shared query call.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String defaultOrderBy = null;

        switch (uriMatcher.match(uri)) {

        case SEARCH_ID:
            // Uses the rowid from the last segment and ignores the caller's projection, selection
            // and sort order.
            return queryByRowId(uri.getLastPathSegment(),
                    new String[] { "document_title", "document_text" });
        case SEARCH:
            // Only selectionArgs[0] is used as the search text, lowercased before the prefix
            // match; an empty array fails with ArrayIndexOutOfBoundsException.
            if (selectionArgs == null) {
                throw new IllegalArgumentException(
                        "selectionArgs must be provided for the Uri: " + uri);
            }
            return queryByMatch(selectionArgs[0].toLowerCase(),
                    new String[] { "_id", "document_id", "document_title", "document_text" });

        case SEARCH_SHORTCUT:
            // Returns the suggestion columns the framework needs to refresh a stored shortcut,
            // including the shortcut id itself.
            return queryByRowId(uri.getLastPathSegment(),
                    new String[] { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
                    SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID });
        case SEARCH_QUERY:
            if (selectionArgs == null) {
                throw new IllegalArgumentException(
                        "selectionArgs must be provided for the Uri: " + uri);
            }
            return queryByMatch(selectionArgs[0].toLowerCase(),
                    new String[] { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
                    SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID });
        case TAGDOCUMENTS:
	        qb.setTables("TagDocument");
        	qb.setProjectionMap(tagDocumentProjectionMap);
        	// Orders links by tag first and then by document.
        	defaultOrderBy = "tag_id, document_id ASC";
        	break;
        case TAGDOCUMENTS_ID:
        	qb.setTables("TagDocument");
        	qb.setProjectionMap(tagDocumentProjectionMap);
        	// appendWhere puts the id filter in its own parentheses and the builder ANDs it with
        	// the caller's parenthesized selection, so the caller's selection only narrows this
        	// single row.
        	qb.appendWhere("_id" + '=' + uri.getPathSegments().get(1));
        	break;
	    case TAGS:
	        qb.setTables("Tag");
	        qb.setProjectionMap(tagProjectionMap);
	        // NOCASE makes "apple" sort before "Banana"; under plain binary ordering the uppercase
	        // 'B' would come first.
	        defaultOrderBy = "name COLLATE NOCASE ASC";
	        break;
	    case TAGS_ID:
	        qb.setTables("Tag");
	        qb.setProjectionMap(tagProjectionMap);
	        qb.appendWhere("_id" + '=' + uri.getPathSegments().get(1));
	        break;
	    case TAGS_FOR_DOCUMENT:
	        // The document id from segment 2 is part of the join condition, so only tags linked to
	        // that document remain. The tag map qualifies every column with Tag., which keeps _id
	        // unambiguous across the join. DISTINCT drops repeats when one tag-document pair is
	        // linked more than once.
	        qb.setTables("Tag JOIN TagDocument ON TagDocument.tag_id = Tag._id AND TagDocument.document_id = " + uri.getPathSegments().get(2));
	        qb.setProjectionMap(tagProjectionMap);
	        qb.setDistinct(true);
	        defaultOrderBy = "name COLLATE NOCASE ASC";
	        break;
	    case IMAGES:
	        qb.setTables("Image");
        	qb.setProjectionMap(imageProjectionMap);
        	defaultOrderBy = "created ASC";
        	break;
        case IMAGES_ID:
        	qb.setTables("Image");
        	qb.setProjectionMap(imageProjectionMap);
        	qb.appendWhere("_id" + '=' + uri.getPathSegments().get(1));
        	break;
	    case DOCUMENTS:
	        qb.setTables("Document");
	        qb.setProjectionMap(documentProjectionMap);
	        // Puts the most recently modified document first.
	        defaultOrderBy = "modified DESC";
	        break;
	    case DOCUMENTS_ID:
	        qb.setTables("Document");
	        qb.setProjectionMap(documentProjectionMap);
	        qb.appendWhere("_id" + '=' + uri.getPathSegments().get(1));
	        break;
	    case DOCUMENTS_FULL:
	    	// LEFT JOIN keeps documents that have no OCR result type.
	    	qb.setTables("Document LEFT JOIN OCRResultType ON Document.ocr_result_type_id = OCRResultType._id");
	    	qb.setProjectionMap(documentFullProjectionMap);
	    	defaultOrderBy = "modified DESC";
	    	break;
	    case DOCUMENTS_FULL_ID:
	    	qb.setTables("Document LEFT JOIN OCRResultType ON Document.ocr_result_type_id = OCRResultType._id");
	    	qb.setProjectionMap(documentFullProjectionMap);
	    	qb.appendWhere("Document._id" + '=' + uri.getPathSegments().get(1)); //the join breaks normal access to _id, so we have to specify the table otherwise we get Ambiguous column name error
	    	break;
	    case DOCUMENTS_FULL_FOR_TAG_ID:
	    	// The inner join on TagDocument keeps only documents linked to the tag from segment 2
	    	// (document_full/tag/5 selects tag 5); DISTINCT removes repeated rows caused by
	    	// duplicate links.
	    	qb.setTables("Document LEFT JOIN OCRResultType ON Document.ocr_result_type_id = OCRResultType._id JOIN TagDocument ON TagDocument.document_id = Document._id");
	    	qb.setProjectionMap(documentFullProjectionMap);
	    	qb.appendWhere("TagDocument.tag_id = " + uri.getPathSegments().get(2));
	        qb.setDistinct(true);
	    	defaultOrderBy = "modified DESC";
	    	break;
	    case OCR_RESULT_TYPES:
	    	qb.setTables("OCRResultType");
	    	qb.setProjectionMap(ocrResultTypeProjectionMap);
	    	defaultOrderBy = "name ASC";
	    	break;
	    case OCR_RESULT_TYPES_ID:
	    	qb.setTables("OCRResultType");
	    	qb.setProjectionMap(ocrResultTypeProjectionMap);
	    	qb.appendWhere("_id" + '=' + uri.getPathSegments().get(1));
	    	break;
	    case OCR_LANGUAGES:
	    	qb.setTables("OCRLanguage");
	    	qb.setProjectionMap(ocrLanguageProjectionMap);
	    	defaultOrderBy = "display_name COLLATE NOCASE ASC";
	    	break;
	    case OCR_LANGUAGES_ID:
	    	qb.setTables("OCRLanguage");
	    	qb.setProjectionMap(ocrLanguageProjectionMap);
	    	qb.appendWhere("_id" + '=' + uri.getPathSegments().get(1));
	    	break;
        	default:
	        throw new IllegalArgumentException("Unknown Uri: " + uri);
        }

        String orderBy;
        // A null or empty sortOrder falls back to the code's default; id codes have no default and
        // so apply no ORDER BY.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = defaultOrderBy;
        } else {
            orderBy = sortOrder;
        }
        Cursor c = databaseManager.query(qb, selection, selectionArgs,
                projection, orderBy);
        // Registering the request URI lets an observing loader requery when a write notifies this
        // URI or a descendant of it.
        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
	}

	/**
	 * It is not recommended to call this directly from the UI thread--
	 * instead wrap this with an AsyncTask
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Uses the same URI handling as delete: collection codes pass the selection through, and
		// id codes AND the path id with the parenthesized caller selection. Unlike delete, OCR
		// result types can be updated here; search codes and joined views throw.
		int count;
        String segment;

        switch (uriMatcher.match(uri)) {
        case TAGS:
            count = databaseManager.update("Tag", values, selection, selectionArgs);
            break;
        case TAGS_ID:
            segment = uri.getPathSegments().get(1);
            count = databaseManager.update("Tag", values,
                    "_id" + '=' + segment
                    + (!TextUtils.isEmpty(selection) ? " AND ("
                    + selection + ')' : ""), selectionArgs);
            break;
        case TAGDOCUMENTS:
            count = databaseManager.update("TagDocument", values, selection, selectionArgs);
            break;
        case TAGDOCUMENTS_ID:
            segment = uri.getPathSegments().get(1);
            // TagDocument rows are matched on rowid, as in delete.
            count = databaseManager.update("TagDocument", values,
                    "rowid" + '=' + segment
                    + (!TextUtils.isEmpty(selection) ? " AND ("
                    + selection + ')' : ""), selectionArgs);
            break;
        case DOCUMENTS:
            count = databaseManager.update("Document", values, selection, selectionArgs);
            break;
        case DOCUMENTS_ID:
            segment = uri.getPathSegments().get(1);
            count = databaseManager.update("Document", values,
                    "_id" + '=' + segment
                    + (!TextUtils.isEmpty(selection) ? " AND ("
                    + selection + ')' : ""), selectionArgs);
            break;
        case IMAGES:
            count = databaseManager.update("Image", values, selection, selectionArgs);
            break;
        case IMAGES_ID:
            segment = uri.getPathSegments().get(1);
            count = databaseManager.update("Image", values,
                    "_id" + '=' + segment
                    + (!TextUtils.isEmpty(selection) ? " AND ("
                    + selection + ')' : ""), selectionArgs);
            break;
        case OCR_RESULT_TYPES:
        	count = databaseManager.update("OCRResultType", values, selection, selectionArgs);
            break;
        case OCR_RESULT_TYPES_ID:
            segment = uri.getPathSegments().get(1);
            count = databaseManager.update("OCRResultType", values,
                    "_id" + '=' + segment
                    + (!TextUtils.isEmpty(selection) ? " AND ("
                    + selection + ')' : ""), selectionArgs);
        	break;
        case OCR_LANGUAGES:
        	count = databaseManager.update("OCRLanguage", values, selection, selectionArgs);
            break;
        case OCR_LANGUAGES_ID:
            segment = uri.getPathSegments().get(1);
            count = databaseManager.update("OCRLanguage", values,
                    "_id" + '=' + segment
                    + (!TextUtils.isEmpty(selection) ? " AND ("
                    + selection + ')' : ""), selectionArgs);
        	break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // An update that matches zero rows sends no notification, so observing cursors are not
        // requeried.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
	}

}
