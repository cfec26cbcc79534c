package com.dalrino.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.dalrino.android.R;
import com.dalrino.android.adapters.DocumentsAdapter;
import com.dalrino.android.adapters.TagsAdapter;
import com.dalrino.android.provider.DatabaseManager;
import com.dalrino.android.provider.DocumentContract;
import com.dalrino.android.provider.DocumentFullContract;
import com.dalrino.android.provider.TagContract;
import com.dalrino.android.utils.AppPreferences;
import com.dalrino.android.utils.AppUtils;
import com.dalrino.android.utils.ImageUtilities;
import com.dalrino.android.utils.UserId;

import java.io.File;
import java.util.UUID;

/**
 * The Dashboard Activity presents the list of documents as well as navigation between the main parts of the
 * application.
 */
public class DashboardActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks
{
    /**
     * Loader ids and activity request codes are separate namespaces, so sharing 1 and 2 between
     * them does not clash; the request codes must stay distinct from each other because
     * onActivityResult switches on them.
     */
    private static final int LOADER_DOCUMENTS = 2;
    private static final int ACTIVITY_CAPTURE = 2;
    private static final int ACTIVITY_CAMERA_PICTURE = 3;
    private static final int ACTIVITY_GALLERY_OPEN = 1;
    private static final int ACTIVITY_DOCUMENT_INSERT = 4;
    private static final int LOADER_TAGS = 1;
    /**
     * Menu ids only need to differ from each other; onOptionsItemSelected matches on them.
     */
    private final int MENU_SEND_FEEDBACK = 2;
    private final int MENU_HELP = 3;
    private final int MENU_ABOUT = 4;
    private final int MENU_PREFS = 6;
    
    // flag whether the thumbs down dialog is showing
    boolean thumbsDownShown = false;
    
    AppPreferences settings;
    Context appContext;

    ContentResolver contentResolver;
    /**
     * Created on the first onResume and kept for the Activity's lifetime.
     */
    private ContentObserver documentsObserver;
    /**
     * Shown in onCreate and onRestart, dismissed by the documents loader callbacks.
     */
    private ProgressDialog progressDialog;
    private ThumbsDialog askDialog;
    private ListView documentList;
    private CustomFastScrollView fastScrollView;
    private DocumentsAdapter documentAdapter;
    private TagsAdapter tagAdapter;
    HorizontalListView tagList;
    // the popup menu in the new button
    private ActionPopupWindow scanMenu;
    private ActionPopupWindow sortMenu;
    /**
     * Anchor for showing sortMenu again after a pending reload; null until set.
     */
    View sortAnchor = null;
    /** The tag filter for loading the document list */
    int tagFilter;
    private LinearLayout tagBar;
    private Handler setupHandler;
    private WebView helpWebView;
    /**
     * Passed as the sort order of the documents query; onDateClick toggles between exactly these
     * two values.
     */
    String sortOrder = "modified DESC";
    /** whether the sort menu should be shown again once the documents have been reloaded */
    boolean reloadPending = false;
    private LicenseChecker licenseChecker;
    private LicenseCheckerCallback licenseCallback;
    /** file name of the photo taken by the camera app */
    String cameraFileName;

    /** Restart the document loader with the current tag filter and sort order */
    final void reloadDocuments()
    {
        // restartLoader drops the existing loader so the new filter and sort take effect;
        // initLoader would keep serving the first arguments.
        Bundle args = new Bundle();
        args.putInt("tagFilter", tagFilter);
        args.putString("sort", sortOrder);
        getSupportLoaderManager().restartLoader(LOADER_DOCUMENTS, args, this);
    }

    /** Show the sort menu again after the next reload of the documents */
    static void markReloadPending(DashboardActivity activity)
    {
        // Read in onLoadFinished, which shows sortMenu at sortAnchor again when the reloaded list
        // has more than one document.
        activity.reloadPending = true;
    }

    /** Start a scan in the built-in capture screen or, if that is not enabled, in the camera app */
    static void startScan(DashboardActivity activity)
    {
        // The built-in capture screen reports back through ACTIVITY_CAPTURE; otherwise the camera
        // app is used and the returned file name is kept so the result can be found, or deleted,
        // under the Dalrino folder on external storage.
        if (activity.settings.isUseDalrinoCamera())
        {
            Intent intent = new Intent();
            intent.setClass(activity.appContext, CaptureActivity.class);
            activity.startActivityForResult(intent, ACTIVITY_CAPTURE);
        }
        else
        {
            activity.cameraFileName = AppUtils.capturePhoto(activity);
        }
    }

    /**
     * Cleared so a recreated Activity no longer reopens the follow-up dialog.
     */
    static void clearThumbsDownShown(DashboardActivity activity)
    {
        activity.thumbsDownShown = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case ACTIVITY_GALLERY_OPEN: {
            // handle retrieved image here
            if (resultCode == RESULT_OK)
            {
                // A RESULT_OK from the gallery is expected to carry an Intent with a URI.
                Uri imagePath = data.getData();
                String path = imagePath.getPath();

                // Resolve path correctly for photos from the gallery
                String pathFromCursor = ImageUtilities.getPathFromUri(imagePath, DashboardActivity.this);
                // Gallery results are often content URIs whose path is not a file path; the cursor
                // lookup resolves them and the raw URI path is only the fallback.
                path = pathFromCursor == null ? path : pathFromCursor;

                // Perform image preview with "done" or "cancel" button
                Intent intent = new Intent(DashboardActivity.this, ImagePrepareActivity.class);
                intent.putExtra("imageOriginalFilePath", path);
                startActivityForResult(intent, ACTIVITY_DOCUMENT_INSERT);
            }
            break;
        }
        case ACTIVITY_CAMERA_PICTURE: {
            // get capture primitives
            if (resultCode == RESULT_OK)
            {
                // handle picture from camera here
                String path = Environment.getExternalStorageDirectory() + "/Dalrino/" + cameraFileName;

                // Perform image preview with "create document" button
                // proceed to preview screen
                Intent intent = new Intent(DashboardActivity.this, ImagePrepareActivity.class);
                // cameraFileName is relative to the Dalrino folder, so the full path is rebuilt
                // here for ImagePrepareActivity.
                intent.putExtra("imageOriginalFilePath", path);
                intent.putExtra("imageFromCamera", true);

                startActivityForResult(intent, ACTIVITY_DOCUMENT_INSERT);
            }
            // cancel the operation to remove the now useless temporary file on disk
            if (resultCode == RESULT_CANCELED)
            {
                // delete unused temporary file on disk
                new File(Environment.getExternalStorageDirectory() + "/Dalrino/", cameraFileName).delete();
            }
            break;
        }
        case ACTIVITY_CAPTURE:
        case ACTIVITY_DOCUMENT_INSERT:
            // if we got a positive return value from the capture or the image preparation, display the document
            switch (resultCode)
            {
            case RESULT_OK:
                // contains insert, update or edit URI, display the document
                Intent i = new Intent();
                i.setClass(appContext, DocumentActivity.class);
                i.setAction(Intent.ACTION_INSERT);
                i.setData(data.getData());
                // A RESULT_OK from capture or preparation must carry extras; all three image paths
                // are forwarded to DocumentActivity together with the document URI.
                i.putExtra("imageOriginalFilePath", data.getExtras().getString("imageOriginalFilePath"));
                i.putExtra("imagePreparedFilePath", data.getExtras().getString("imagePreparedFilePath"));
                i.putExtra("imagePreparedThumbFilePath", data.getExtras().getString("imagePreparedThumbFilePath"));
                startActivity(i);
                break;
            // A custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0).
            case 2:
                // the photo was rejected: delete it and take a new one with the camera app
                new File(Environment.getExternalStorageDirectory() + "/Dalrino/", cameraFileName).delete();
                // capturePhoto returns a new file name, which replaces the one just deleted.
                cameraFileName = AppUtils.capturePhoto(DashboardActivity.this);
                break;
            default:
                break;
            }
            
            break;
        default:
            break;
        }

    }

    /**
     * With "asked later" set, onCreate waits for 10 scans before showing the rating dialog again.
     */
    public void onAskMeLaterClick(View v)
    {
        // Remember that the user wants to be asked again later
        settings.setReviewPopupAskedLater();
        // Hide the dialog
        askDialog.dismiss();
    }

    /** Called when the Activity starts */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // inflate the layout that defines the user interface
        setContentView(R.layout.dashboard_view);

        if (savedInstanceState != null)
        {
            // restore saved values if the Activity needs to be destroyed and recreated
            thumbsDownShown = savedInstanceState.getBoolean("dashboardActivity.show.thumbs.down.dialog", false);
            // -1 means no tag filter throughout; onCreateLoader and onLoadFinished test for it.
            tagFilter = savedInstanceState.getInt("dashboardActivity.tags.filter", -1);
            if (savedInstanceState.getString("dashboardActivity.sort") != null)
            {
                sortOrder = savedInstanceState.getString("dashboardActivity.sort");
            }
            cameraFileName = savedInstanceState.getString("dashboardActivity.camera.file");
        }
        
        appContext = getApplicationContext();
        contentResolver = this.getContentResolver();
        settings = new AppPreferences(appContext);

        // set reference to the document list control
        documentList = (ListView) findViewById(R.id.document_list);
        // set reference to our custom fast scroll view
        fastScrollView = (CustomFastScrollView) findViewById(R.id.fast_scroll_view);
        // set reference to the tag list in the bottom
        tagList = (HorizontalListView) findViewById(R.id.tag_list);
        // reference to the layout holding the tag list (for layout visibility)
        tagBar = (LinearLayout) findViewById(R.id.tag_bar_layout);
        // reference to the help page for new users
        helpWebView = (WebView) findViewById(R.id.help_no_document);

        // on the first start of the application the database is created
        if (settings.isFirstApplicationStart())
        {
            DatabaseManager d = new DatabaseManager(appContext);
            // a new Handler is used to notify us in the UI thread about the end of the database creation
            setupHandler = new DashboardHandler(DashboardActivity.this);

            // Creation runs in the background and reports to setupHandler; the first start is
            // marked done as soon as it has begun, so a later launch does not create the database
            // again.
            if (d.createDatabaseAsync(setupHandler))
            {
                settings.markFirstApplicationStartDone();
            }
            else
            {
                // Do not start application database creation crashed
                Log.e("DashboardActivity", "Could not create database, stopping application.");
                // The dashboard cannot work without its database, so the Activity ends here.
                DashboardActivity.this.finish();
            }
        }

        licenseCallback = new LicenseCallback(DashboardActivity.this);
        new UserId(appContext);
        UUID userId = UserId.getUserId();
        if (userId != null){
            licenseChecker = new LicenseChecker(DashboardActivity.this,
            new ServerManagedPolicy(DashboardActivity.this, new AESObfuscator(
            AppUtils.keyBytes, getPackageName(), userId.toString())), AppUtils.publicKey);
        }
        else{ finish(); return; }

        // The license result arrives later through licenseCallback.
        licenseChecker.checkAccess(licenseCallback);

        // check if we need to bring up the "How satisfied are you" dialog
        if (!settings.isReviewPopupDisplayed())
        {
            // popup has not yet been accepted
            // should we show the dialog the first time (after three scans)?
            if (!settings.isReviewPopupAskedLater() && settings.getScanCounter() >= 3)
            {
                // A thumbsDownShown flag restored from saved state reopens the follow-up dialog
                // instead of the rating dialog.
                if (!thumbsDownShown){
                askDialog = AppUtils.showRatingDialog(DashboardActivity.this, !settings.isReviewPopupAskedLater(), settings);
                }else{ //If thumbs down is clicked
                onThumbsDownClick(null);
                }
            }
            // or does the user want to be asked again now (after ten scans)?
            else if (settings.isReviewPopupAskedLater() && settings.getScanCounter() >= 10)
            {
            	if (!thumbsDownShown){
                askDialog = AppUtils.showRatingDialog(DashboardActivity.this, !settings.isReviewPopupAskedLater(), settings);
                }else{ //If thumbs down is clicked
                onThumbsDownClick(null);
                }
            }
        }
        // start without a tag filter, unless one was saved before the Activity was recreated
        if (savedInstanceState == null) tagFilter = -1;
        // tag list is initially invisible until we can query the database
        tagBar.setVisibility(View.GONE);
        // the columns we want to load from the database
        String[] from = new String[] {
            "name"
        };
        // the names of the item views the columns will be loaded to
        int[] to = new int[] {
            R.id.manage_tag_name
        };

        // fill the tag list at the bottom (has a scroll view there)

        tagAdapter = new TagsAdapter(appContext, R.layout.tag_bar_item_dashboard, from, to, true,
        tagFilter);
        tagList.setAdapter(tagAdapter);
        // register for tag filtering by click
        tagList.setOnItemClickListener(new TagItemClickListener(DashboardActivity.this));

        // fill the document list
        documentAdapter = new DocumentsAdapter(appContext);
        // The adapter gets its cursor later through swapCursor in onLoadFinished.
        documentList.setAdapter(documentAdapter);
        // register for loading the document by click
        documentList.setOnItemClickListener(new DocumentItemClickListener(DashboardActivity.this));

        // create a text entry for the scan popup window for "From camera"
        ActionItem popupItemCamera = new ActionItem();
        popupItemCamera.setLabel(getString(R.string.label_scan_camera));
        // and "From gallery"
        ActionItem popupItemGallery = new ActionItem();
        popupItemGallery.setLabel(getString(R.string.label_scan_gallery));

        // create the scan action popup window and add the two menu items
        scanMenu = new ActionPopupWindow(DashboardActivity.this);
        scanMenu.addItem(popupItemCamera);
        scanMenu.addItem(popupItemGallery);
        scanMenu.setListener(new ImageSourceSelectionCallback(DashboardActivity.this));

        // create a text entry for the sort popup for "Newest first"
        ActionItem popupItemSortDesc = new ActionItem();
        popupItemSortDesc.setLabel(getString(R.string.label_sort_newest));
        // and "Oldest first"
        ActionItem popupItemSortAsc = new ActionItem();
        popupItemSortAsc.setLabel(getString(R.string.label_sort_oldest));
        // create the sort order action popup window and add the two menu items
        sortMenu = new ActionPopupWindow(DashboardActivity.this);
        sortMenu.addItem(popupItemSortDesc);
        sortMenu.addItem(popupItemSortAsc);
        sortMenu.setListener(new SortOrderListener(DashboardActivity.this));

        // show a waiting dialog until documents and tags cursor are available or the no documents hint should be
        // displayed
        progressDialog = ProgressDialog.show(DashboardActivity.this, getString(R.string.msg_loading), getString(R.string.msg_wait), true);
        // start the loader for the tags
        
        getSupportLoaderManager().initLoader(LOADER_TAGS, null, this);
        // start the loader for the document list
        Bundle args = new Bundle();
        // Same arguments as reloadDocuments; after recreation initLoader reuses the existing
        // loader and its cursor instead of querying again.
        args.putInt("tagFilter", tagFilter);
        args.putString("sort", sortOrder);
        getSupportLoaderManager().initLoader(LOADER_DOCUMENTS, args, this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
         
        // An unknown id returns null.
        switch(id)
        {
            case LOADER_TAGS:
                cursorLoader = new CursorLoader(
                        DashboardActivity.this,
                        TagContract.CONTENT_URI,
                        new String[] {"_id", "name"},
                        null,
                        null,
                        null
                );
                break;
            case LOADER_DOCUMENTS:
                // The documents loader always needs args; onCreate and reloadDocuments both pass a
                // Bundle with these two keys.
                int tagId = args.getInt("tagFilter");
                String sort = args.getString("sort");
                // if no tag is selected, load all documents
                if (tagId == -1) {
                    // -1 loads every document; otherwise the tag id becomes the last path segment
                    // of TAG_CONTENT_URI. Both queries share the same projection and sort.
                    cursorLoader = new CursorLoader(
                        DashboardActivity.this,
                        DocumentFullContract.CONTENT_URI,
                        new String[] {
                          "_id",
                          "title",
                          "changed_since_last_viewed",
                          "created",
                          "modified",
                          "status",
                          "ocr_text",
                          "name"
                        },
                        null,
                        null,
                        sort
                    );
                } else {
                    // only load documents with the selected tag
                    cursorLoader = new CursorLoader(
                        DashboardActivity.this,
                        Uri.withAppendedPath(DocumentFullContract.TAG_CONTENT_URI, String.valueOf(tagId)),
                        new String[] {
                          "_id",
                          "title",
                          "changed_since_last_viewed",
                          "created",
                          "modified",
                          "status",
                          "ocr_text",
                          "name"
                        },
                        null,
                        null,
                        sort
                    );
                }
                break;
        }
        
        return cursorLoader;
    }

     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
         super.onCreateOptionsMenu(menu);

         // Feedback menu
         menu.add(0, MENU_SEND_FEEDBACK, 0, R.string.menu_send_feedback).setIcon(R.drawable.ic_menu_send);
         // Help menu
         menu.add(0, MENU_HELP, 0, R.string.menu_help).setIcon(R.drawable.ic_menu_help);
         // About menu
         menu.add(0, MENU_ABOUT, 0, R.string.menu_about).setIcon(R.drawable.ic_menu_about);
        menu.add(0, MENU_PREFS, 0, R.string.menu_settings).setIcon(R.drawable.ic_menu_preferences);
         // Returning true makes the menu appear.
         return true;
     }

    /** Link from the sorting menu to change the sort order */
    public void onDateClick(View v)
    {
        // flip the sort order when clicking the arrow in the date header through a toggle
        if (sortOrder.equals("modified DESC"))
        {
            sortOrder = "modified ASC";
        }
        else
        {
            // Any order other than oldest first switches to newest first.
            sortOrder = "modified DESC";
        }
        // force a reload of the Loader with the new sort order
        reloadDocuments();
    }
    
    // Release the license checker and the progress dialog
   @Override
   protected void onDestroy() {
       super.onDestroy();
       // licenseChecker stays null when no user id was available; onDestroy lets it release its
       // service connection.
       if (licenseChecker != null) {
           licenseChecker.onDestroy();
       }
       // An open dialog is dismissed so it does not outlive the Activity's window.
       if (progressDialog != null) {
           progressDialog.dismiss();
       }
   }


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        switch (loader.getId()) {
            case LOADER_DOCUMENTS:
                // The help page is hidden first and shown again only for an empty result.
                helpWebView.setVisibility(View.GONE);
                // swapCursor leaves closing the old cursor to the loader.
                documentAdapter.swapCursor((Cursor) data);

                Cursor cursor = (Cursor) data;
                if (cursor != null && cursor.getCount() > 0) {
                    // display list of documents and remove the progress dialog
                    fastScrollView.onChildViewAdded(fastScrollView, documentList);
                    fastScrollView.setVisibility(View.VISIBLE);
                    progressDialog.dismiss();

                    if (reloadPending) {
                        // show the sort menu again if there is more than one document
                        if (cursor.getCount() > 1) {
                            sortMenu.show(sortAnchor);
                        }
                        reloadPending = false;
                    }
                } else {
                    // Cleared for an empty result too, so a later non-empty load does not pop up
                    // the sort menu unasked.
                    reloadPending = false;
                    // hide the list and show a help page instead
                    fastScrollView.setVisibility(View.GONE);
                    // "No documents HTML on the start screen and in the no_documents_view"
                    if (tagFilter == -1)
                    {
                        helpWebView.loadUrl("file:///android_asset/help_dashboard_no_document.html");
                    }
                    // "No documents found for search and tag filter"
                    else
                    {
                        helpWebView.loadUrl("file:///android_asset/dashboard_no_documents_found.html");
                    }
                    helpWebView.setVisibility(View.VISIBLE);
                    progressDialog.dismiss();
                }
                // show the dashboard help until the user has read it
                if (!settings.isReadDashboardHelp())
                {
                    // Shown after every documents load until the user confirms, including reloads
                    // from onRestart and onDateClick.
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.help_dashboard_title)
                            .setMessage("- " + getString(R.string.help_dashboard_1) + "\n\n- "
                                    + getString(R.string.help_dashboard_2) + "\n\n- "
                                    + getString(R.string.help_dashboard_3) + "\n\n- "
                                    + getString(R.string.help_dashboard_4) + "\n\n- "
                                    + getString(R.string.help_dashboard_5))
                                    .setPositiveButton(getString(R.string.btn_understood), new DashboardHelpReadListener(this))
                                    .setNegativeButton(getString(R.string.btn_read_later), new DashboardDismissListener(this))
                                    .show();
                }

                break;

            case LOADER_TAGS:
                tagAdapter.swapCursor((Cursor) data);
                // hide the tag bar if there are no tags to show
                
                Cursor mCursor = (Cursor) data;
                // moveToFirst is false for an empty cursor, so the tag bar only appears when at
                // least one tag exists.
                if (mCursor != null && mCursor.moveToFirst()) {
                    tagBar.setVisibility(View.VISIBLE);
                } else {
                    tagBar.setVisibility(View.GONE);
                }
                break;
        }   
    }

     @Override
     public void onLoaderReset(Loader loader) {
         switch(loader.getId()) {
            case LOADER_DOCUMENTS:
                // The cursors are released before the loader closes them.
                documentAdapter.swapCursor(null);
                progressDialog.dismiss();
                break;
            
            case LOADER_TAGS:
                tagAdapter.swapCursor(null);
                break;
        } 
     }

    /** AppAction for saving the user an additional tap for choosing scan source */
    public void onNewDocumentClick(View v)
    {
        scanMenu.show(v);
        // display pop up menu with options "Camera" and "Gallery"
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
        case MENU_ABOUT: {
            // do an ACTION_VIEW intent to display the about page in Dalrino Web Activity
            Intent openExternalWebIntent = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET removes the page from the task on reset, so
            // relaunching the app returns to the dashboard.
            openExternalWebIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            openExternalWebIntent.putExtra("title", getString(R.string.title_about));
            // The %%% placeholder is replaced with the asset page name.
            openExternalWebIntent.putExtra("url", "file:///android_asset/%%%.html".replace("%%%", "about"));
            openExternalWebIntent.setClassName(DashboardActivity.this, WebActivity.class.getName());
            startActivity(openExternalWebIntent);
            break;
        }
        case MENU_HELP: {
            // do an ACTION_VIEW intent to display the help in Dalrino Web Activity
            Intent openExternalWebIntent = new Intent(Intent.ACTION_VIEW);
            openExternalWebIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            openExternalWebIntent.putExtra("title", getString(R.string.title_help));
            openExternalWebIntent.putExtra("url", "file:///android_asset/%%%.html".replace("%%%", "help_getting_started"));
            openExternalWebIntent.setClassName(DashboardActivity.this, WebActivity.class.getName());
            startActivity(openExternalWebIntent);
            break;
        }
        case MENU_SEND_FEEDBACK: {
            // display the "How satisfied are you" dialog
            askDialog = AppUtils.showRatingDialog(DashboardActivity.this, !settings.isReviewPopupAskedLater(), settings);
            break;
        }
        case MENU_PREFS: {
           // open the preferences screen
           Intent prefsIntent = new Intent();
           prefsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
           prefsIntent.setClassName(DashboardActivity.this, DalrinoPreferencesActivity.class.getName());
           startActivity(prefsIntent);
           break;
        }    
        }

        // Every case falls through to the superclass, whose result is returned even for handled
        // items.
        return super.onOptionsItemSelected(menuItem);
    }

    /** Unregister the observer when the Activity pauses */
    @Override
    protected void onPause()
    {
        // The observer is only registered between onResume and onPause; changes made while stopped
        // are picked up by the reloads in onRestart.
        super.onPause();

        // unregister the observer
        contentResolver.unregisterContentObserver(documentsObserver);
    }

    /** Called after onStop in the Activity lifecycle */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // hide the tag list on default and only show it in case tags in the database exist
        tagBar.setVisibility(View.GONE);
        // show progress dialog about current processing and remove when list of documents is populated
        progressDialog = ProgressDialog.show(DashboardActivity.this, getString(R.string.msg_loading), getString(R.string.msg_wait), true);
        // reload the document list
        reloadDocuments();
        // The tag bar was hidden above and reappears only when the new tag cursor has rows.
        getSupportLoaderManager().restartLoader(LOADER_TAGS, null, this);
    }

    /** Register an observer when the Activity resumes for when a new document becomes available */
    @Override
    protected void onResume()
    {
        super.onResume();
        // One observer instance is reused across resumes, so each unregister in onPause matches
        // the earlier registration.
        if (documentsObserver == null)
        {
            documentsObserver = new DocumentsObserver(DashboardActivity.this, new Handler());
        }
        // register observer at the content resolver
        contentResolver.registerContentObserver(DocumentContract.CONTENT_URI, true, documentsObserver);
    }

    /** Save the tag filter, the sort order, the dialog state and the camera file to recover them when the Activity is recreated */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // These keys must match the ones read back in onCreate.
        outState.putInt("dashboardActivity.tags.filter", tagFilter);
        outState.putString("dashboardActivity.sort", sortOrder);
        outState.putBoolean("dashboardActivity.show.thumbs.down.dialog", thumbsDownShown);
        outState.putString("dashboardActivity.camera.file", cameraFileName);
        super.onSaveInstanceState(outState);
    }

    /** Opens the search */
    public void onSearchClick(View v)
    {
        onSearchRequested();
    }

    /** AppAction for resetting the tag filter */
    public void onTagFilterClick(View v)
    {
        // Only reloads when a filter was actually set.
        if (tagFilter != -1)
        {
            tagFilter = -1;
            // remove the selection highlight, as a second tap on the tag does
            tagAdapter.setSelectedTagId(-1);
            tagAdapter.notifyDataSetChanged();
            // reload list of documents from the beginning with no tag filter applied
            reloadDocuments();
        }
    }

    /** Display a dialog asking why the user is not happy */
    public void onThumbsDownClick(View v)
    {
        // mark the dialog so it can be reopened when the Activity is recreated
        thumbsDownShown = true;
        // close the first "are you satisfied" dialog
        if (askDialog != null)
        {
            // askDialog is null when onCreate reopens this dialog directly, and v is null then as
            // well.
            askDialog.dismiss();
        }
        // show another dialog asking about feedback
        new AlertDialog.Builder(this).setMessage(getString(R.string.label_why_not_happy)).setOnCancelListener(new DashboardCancelListener(DashboardActivity.this))
                // ask for sending feedback when "Yes" is clicked
                .setPositiveButton(getString(R.string.btn_yes), new SendFeedbackListener(DashboardActivity.this))
                .setNegativeButton(getString(R.string.btn_no), new DashboardThumbsDownNoListener(DashboardActivity.this)).show();
    }

    /**
     * When the user likes the app (thumbs up), the market should be opened in the detail and reviews page for the
     * application itself
     * @param v the View that was clicked
     */
    public void onThumbsUpClick(View v)
    {
        // remember that the thumbs up was clicked so the rating dialog is not brought up again
        settings.setReviewPopupDisplayed();
        // close this dialog
        askDialog.dismiss();
        // With the review popup marked as displayed, onCreate never shows the rating dialog again;
        // the app's store page is then opened through ACTION_VIEW with a browsable category.
        Intent marketIntent = new Intent();
        marketIntent.setAction(Intent.ACTION_VIEW);
        marketIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        marketIntent.setData(Uri.parse("https://market.android.com/details?id=com.dalrino.android"));
        startActivity(marketIntent);
    }
}
