/*
 * Static helpers for content provider rows, camera capture, OCR language names, a rating dialog,
 * feedback email, network checks and integer parsing. The row helpers take the row id from column
 * 0 of the cursor's current row and append it to a provider URI, so the caller must position the
 * cursor first. getFormattedNameById runs the same language lookup as getNameById but passes the
 * row to formatName. The class keeps no mutable state.
 */
package com.dalrino.android.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.dalrino.android.R;
import com.dalrino.android.provider.DocumentContract;
import com.dalrino.android.provider.ImageContract;
import com.dalrino.android.provider.OcrLanguageContract;
import com.dalrino.android.ui.ThumbsDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AppUtils {

    public static final byte[] keyBytes = { 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final String publicKey = new String(
            "YOUR_LICENSE_PUBLIC_KEY");

    /**
     * Deletes the document row whose id is in column 0 of the cursor's current row, and returns
     * the number of rows the provider reports as deleted.
     */
    public static int deleteRow(ContentResolver resolver, Cursor c) {

        Uri rowToUpdate = Uri.withAppendedPath(DocumentContract.CONTENT_URI, String.valueOf(c.getInt(0)));

        return resolver.delete(rowToUpdate, null, null);

    }

    /**
     * Update the status of a particular row to the given status.
     */
    public static int setStatus(ContentResolver resolver, int status, Cursor c) {

        // The status is stored exactly as given, with no range check; this updates a
        // DocumentContract row, whereas markDone updates an ImageContract row.
        ContentValues values = new ContentValues();
        values.put("status", status);

        Uri rowToUpdate = Uri.withAppendedPath(DocumentContract.CONTENT_URI, String.valueOf(c.getInt(0)));

        return resolver.update(rowToUpdate, values, null, null);
    }

    /**
     * Sets the image row named by column 0 of the cursor to the fixed status 4, and returns the
     * number of rows updated.
     */
    public static int markDone(ContentResolver resolver, Cursor c) {

        ContentValues values = new ContentValues();
        values.put("status", 4);

        Uri rowToUpdate = Uri.withAppendedPath(ImageContract.CONTENT_URI, String.valueOf(c.getInt(0)));

        return resolver.update(rowToUpdate, values, null, null);
    }

    /**
     * Starts the camera with request code 3, so the result reaches the activity's onActivityResult
     * under that code. Only the bare file name is returned, so the full path under the Dalrino
     * directory on external storage has to be rebuilt from it.
     */
    public static String capturePhoto(FragmentActivity fragmentActivity) {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "Dalrino photo");
        values.put(MediaStore.Images.Media.DESCRIPTION, "Image Captured by the Camera for Dalrino");

        // Setup the image location
        SimpleDateFormat formatter =   new SimpleDateFormat("yyyyMMddHHmmss");
        // The name has second resolution, as a 14-digit timestamp plus ".jpg", so two captures
        // within the same second point at the same file.
        String fileName = formatter.format(new Date());
        fileName = fileName + ".jpg";
        // The directory must exist before the camera app writes to EXTRA_OUTPUT; mkdirs returns
        // false when it already exists, and that result is ignored.
        new File(Environment.getExternalStorageDirectory() + "/Dalrino/").mkdirs();
        intent.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(new
                File(Environment.getExternalStorageDirectory() + "/Dalrino/", fileName)));

        // Setup the video quality
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

        fragmentActivity.startActivityForResult(intent,3);

        return fileName;

    }

    /**
     * Reads the display name from column 2 and the language code from column 3; a null cursor
     * gives null.
     */
    public static String formatName(Cursor cursor) {

        String name = null;

        if (cursor != null) {
            name = cursor.getString(2);
            String language = cursor.getString(3);

            /* Add language information only if it is not the default language */
            if (language != null && !language.equalsIgnoreCase(Locale.getDefault().getISO3Language())) {

                String languageName = (new Locale(language)).getDisplayName();

                // getDisplayName returns the code itself for a language the platform doesn't know,
                // and this check skips a suffix that would only repeat the code.
                if (languageName != null && !languageName.equalsIgnoreCase(language)) {
                    name += " ("+languageName+")";
                }
            }
        }

        return name;
    }

    /**
     * Returns column 1 of the matching language row, or null when the query yields no cursor or no
     * rows.
     */
    public static String getNameById(int id, ContentResolver resolver) {

        // Look up the OCR language with the given id
        Uri uri = Uri.withAppendedPath(OcrLanguageContract.CONTENT_URI, String.valueOf(id));

        Cursor languageCursor = resolver.query(uri, OcrLanguageContract.PROJECTION, null, null, null);

        String language = null;
        if (languageCursor != null && languageCursor.moveToFirst()) {
            language = languageCursor.getString(1);
        }

        // Closing is kept apart from the moveToFirst test, so an empty cursor is still closed.
        if (languageCursor != null) {
            languageCursor.close();
        }

        return language;
    }

    public static String getFormattedNameById(int id, ContentResolver resolver) {

        // Look up the OCR language with the given id
        Uri uri = Uri.withAppendedPath(OcrLanguageContract.CONTENT_URI, String.valueOf(id));

        Cursor languageCursor = resolver.query(uri, OcrLanguageContract.PROJECTION, null, null, null);

        String language = null;
        if (languageCursor != null && languageCursor.moveToFirst()) {
            // formatName reads columns 2 and 3 of OcrLanguageContract.PROJECTION here, not column
            // 1 as getNameById does.
            language = formatName(languageCursor);
        }

        if (languageCursor != null) {
            languageCursor.close();
        }

        return language;
    }

    /**
     * Create and show a dialog that asks the user for feedback or a rating.
     * The "ask me later" button is hidden unless reminderToFeedbackOption is set.
     */
    public static ThumbsDialog showRatingDialog(Activity context, final boolean reminderToFeedbackOption, final AppPreferences appPreferences) {

        ThumbsDialog dialog = new ThumbsDialog(context);

        dialog.setTitle(com.dalrino.android.R.string.label_what_do_you_think);
        dialog.setCancelable(true);
        dialog.setOwnerActivity(context);

        // Back press or an outside tap cancels the dialog, and that cancel goes to
        // ReviewCancelListener with the shared preferences.
        dialog.setOnCancelListener(new ReviewCancelListener(appPreferences));

        // The button lookup below comes after show(), because show() makes Android create the
        // dialog's content views.
        dialog.show();

        if(!reminderToFeedbackOption) {
            Button btnreminder = (Button) dialog.findViewById(R.id.btn_ask_me_later);
            btnreminder.setVisibility(View.GONE);
        }

        return dialog;
    }

    public static void sendFeedbackEmail(String subject, Context context){

        // Opens a chooser titled "Send Feedback", with the recipient taken from the support_email
        // string resource and the subject from the caller.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_email)});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        context.startActivity(Intent.createChooser(emailIntent, "Send Feedback"));
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no active network; otherwise the network must be both
        // available and connected.
        return (connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isAvailable()
                && connectivityManager.getActiveNetworkInfo().isConnected());
    }

    /**
     * Returns true only when parseInt succeeds. "42" and "-7" give true, while "", "4.2", null and
     * "3000000000" (outside int range) all give false.
     */
    public static boolean isInteger(String input) {
        try {
            Integer.parseInt(input);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

}
