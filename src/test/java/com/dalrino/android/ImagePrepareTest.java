/*
 * Robolectric tests that drive the picture-preparation screen from start to finish. Each test
 * builds the screen from an intent that carries a file path, a camera flag or a shared stream. It
 * then works the screen with taps, touch drags and key presses, drains the main looper, and checks
 * the result code, the result intent, the JPEGs written and the provider rows. A fake MediaStore
 * provider is registered again before each test; it maps numeric content URIs to file paths and
 * paths to orientations, so shared and camera pictures resolve to real files. Every test picture
 * is a 400x300 JPEG split into red and blue halves, so rotation and cropping can be checked by
 * sampling pixel colours.
 */
package com.dalrino.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrino.android.provider.DocumentContract;
import com.dalrino.android.provider.ImageContract;
import com.dalrino.android.ui.DocumentActivity;
import com.dalrino.android.ui.ImagePrepareActivity;
import com.dalrino.android.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 3 and 6: a picture from the gallery, the camera or a share is prepared and becomes a page. */
@RunWith(RobolectricTestRunner.class)
public class ImagePrepareTest {

    /** The device's MediaStore: image rows found by id (content URIs) or by file path. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Index i holds the file behind content URI id i+1. The list is static, so it outlives
         * each provider instance and each test, which is why setUp clears it.
         */
        static final List<String> paths = new ArrayList<>();
        /**
         * Maps a file path to its orientation in degrees. A path missing from this map reads as
         * orientation 0, and a query by path cannot find it at all.
         */
        static final Map<String, Integer> orientations = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor has exactly the requested columns. An unknown picture gives an empty
            // cursor, not null.
            MatrixCursor cursor = new MatrixCursor(projection);
            String path = null;
            // A numeric last segment is a 1-based id: ".../media/1" reads paths.get(0). An id
            // beyond the list throws IndexOutOfBoundsException.
            if (uri.getLastPathSegment().matches("\\d+")) {
                path = paths.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
            } else if (args != null && orientations.containsKey(args[0])) {
                path = args[0];
            }
            if (path != null) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    // The orientation column gets the registered degrees and every other column
                    // gets the file path, so any path column the screen asks for answers with the
                    // real file.
                    row[i] = MediaStore.Images.ImageColumns.ORIENTATION.equals(projection[i])
                            ? orientations.getOrDefault(path, 0) : path;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        /** The media scanner: a scanned file gets a content URI (camera intents ask for it). */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // A scan appends the path and numbers the URI by the new list size, so the first scan
            // gives ".../media/1". query and openFile resolve that same id.
            paths.add(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + paths.size()));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Resolves the same 1-based id and opens the real file in the requested mode. A
            // non-numeric last segment throws NumberFormatException.
            return ParcelFileDescriptor.open(new File(paths.get(Integer.parseInt(uri.getLastPathSegment()) - 1)),
                    ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Before
    public void setUp() {
        // The provider state is static, so it must be emptied before each test; re-registering
        // makes the media authority resolve to this fake.
        MediaStoreProvider.paths.clear();
        MediaStoreProvider.orientations.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** A 400x300 JPEG, red on the left half and blue on the right. */
    private static File picture(File dir, String name) throws Exception {
        // The colour split is at x=200. For example, (100,150) is red and (300,150) is blue; after
        // a quarter clockwise turn the red half lies on top.
        Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, 200, 300, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(200, 0, 400, 300, paint);
        // The result of mkdirs is ignored; a folder that already exists is fine.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps both halves close to pure colours, which the isRed and isBlue
            // thresholds rely on after JPEG loss.
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private static File picture() throws Exception {
        // Every call writes the same DCIM file, so a later call overwrites an earlier one.
        return picture(new File(Environment.getExternalStorageDirectory(), "DCIM"), "photo.jpg");
    }

    private static Bitmap decode(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static boolean isRed(int color) {
        // The thresholds tolerate JPEG artefacts. For example, a decoded (250, 3, 8) still counts
        // as red.
        return Color.red(color) > 200 && Color.blue(color) < 60;
    }

    private static boolean isBlue(int color) {
        return Color.blue(color) > 200 && Color.red(color) < 60;
    }

    private static Intent prepareIntent(File file, boolean fromCamera) {
        // The camera flag is added only when true, so a picked picture carries no flag at all.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePrepareActivity.class);
        intent.putExtra("imageOriginalFilePath", file.getAbsolutePath());
        if (fromCamera) {
            intent.putExtra("imageFromCamera", true);
        }
        return intent;
    }

    private static ImagePrepareActivity prepare(Intent intent) {
        // setup runs the screen through create, start, resume and visible. Idling afterwards runs
        // whatever the screen posted while loading.
        ImagePrepareActivity activity = Robolectric.buildActivity(ImagePrepareActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Taps the screen's control labelled (text or description) with the given string. */
    private static void tap(Activity activity, int label) {
        // The search starts at the decor view, so it reaches every view in the window. The
        // assertion message names the missing label.
        View control = find(activity.getWindow().getDecorView(), activity.getString(label));
        assertNotNull(activity.getString(label), control);
        control.performClick();
        // Idling after the click runs the handlers the click posted before the test goes on.
        shadowOf(getMainLooper()).idle();
    }

    private static View find(View view, String label) {
        // Depth-first search in which the first match wins. A null description becomes the text
        // "null" through String.valueOf, so it does not match an ordinary label.
        if (label.contentEquals(String.valueOf(view.getContentDescription()))
                || (view instanceof TextView && label.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the screen's background task and its result on the main thread until done() holds. */
    private static void await(java.util.function.BooleanSupplier done) throws Exception {
        // Polls at most 500 times with 10 ms sleeps, about 5 s in all, draining the looper each
        // time so results posted from background threads get delivered. The final assertion fails
        // if the condition never became true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static int shownWidth(Activity activity) {
        // The shown width reveals the rotation: 400 while upright and 300 after a quarter turn.
        return ((ImageView) activity.findViewById(R.id.image)).getDrawable().getIntrinsicWidth();
    }

    /** OK: the prepared JPEG and its thumbnail are written; returns the answer's intent. */
    private static Intent ok(ImagePrepareActivity activity) throws Exception {
        // OK saves in the background. Once the screen is finishing, its result has already been
        // set.
        tap(activity, R.string.btn_ok);
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are equal, and the meta state is 0.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void drag(View view, float x, float y, float dx) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // The move is split into two halves of dx before the finger lifts at the end point; the
        // looper is idled once, after the up event.
        touch(view, MotionEvent.ACTION_MOVE, x + dx / 2, y);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y);
        touch(view, MotionEvent.ACTION_UP, x + dx, y);
        shadowOf(getMainLooper()).idle();
    }

    private static Cursor query(Uri uri) {
        // A null projection, selection and sort ask for every column of every row.
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
    }

    /** The single document: its title, and its single page's status and paths. */
    static void assertNewDocument(File original) {
        try (Cursor documents = query(DocumentContract.CONTENT_URI)) {
            assertEquals(1, documents.getCount());
            documents.moveToFirst();
            // The expected title is the untitled label followed by today's date in yyyyMMdd form.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.label_untitled)
                    + new SimpleDateFormat("yyyyMMdd").format(new Date()),
                    documents.getString(documents.getColumnIndexOrThrow("title")));
        }
        try (Cursor images = query(ImageContract.CONTENT_URI)) {
            assertEquals(1, images.getCount());
            images.moveToFirst();
            // The single page row must have status 2.
            assertEquals(2, images.getInt(images.getColumnIndexOrThrow("status")));
            assertEquals(original.getAbsolutePath(), images.getString(images.getColumnIndexOrThrow("original_filepath")));
            // The prepared picture and thumbnail paths stored on the row must name existing files.
            assertTrue(new File(images.getString(images.getColumnIndexOrThrow("prepared_filepath"))).isFile());
            assertTrue(new File(images.getString(images.getColumnIndexOrThrow("prepared_thumb_filepath"))).isFile());
        }
    }

    // Job 15: the feedback menu's rating dialog on the prepare screen: "ask me later", then thumbs up
    @Test
    public void ratingDialogAsksLaterOrOpensTheStorePage() throws Exception {
        ImagePrepareActivity activity = prepare(prepareIntent(picture(), false));
        // Menu item 2 opens the rating dialog, which the test reads as the latest dialog shown.
        shadowOf(activity).clickMenuItem(2);
        Dialog rating = ShadowDialog.getLatestDialog();
        rating.findViewById(R.id.btn_ask_me_later).performClick();
        assertFalse(rating.isShowing());
        // The "ask me later" choice is stored in the app preferences, not only in the closed
        // dialog.
        assertTrue(new AppPreferences(activity).isReviewPopupAskedLater());

        shadowOf(activity).clickMenuItem(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_thumbs_up).performClick();
        // Thumbs up starts a view intent for the package's store page.
        assertEquals("https://market.android.com/details?id=com.dalrino.android",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    // Job 6: OK saves the prepared JPEG (the whole picture by default) and its thumbnail and
    // answers the insert.
    @Test
    public void okSavesPreparedPictureAndThumbnail() throws Exception {
        File photo = picture();
        ImagePrepareActivity activity = prepare(prepareIntent(photo, false));
        assertEquals(activity.getString(R.string.title_prepare_image),
                ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // Retake is hidden because this intent carries no camera flag.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_retake).getVisibility());

        Intent result = ok(activity);
        assertEquals(Intent.ACTION_INSERT, result.getAction());
        assertEquals(DocumentContract.CONTENT_URI, result.getData());
        assertEquals(photo.getAbsolutePath(), result.getStringExtra("imageOriginalFilePath"));
        String prepared = result.getStringExtra("imagePreparedFilePath");
        // The prepared JPEG is written to the Prepared folder under external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "PageKeeper/Prepared"), new File(prepared).getParentFile());
        assertTrue(prepared.endsWith(".jpg"));
        // A .nomedia file in the prepared folder keeps the media scanner from indexing it.
        assertTrue(new File(prepared).getParentFile().listFiles((dir, name) -> name.equals(".nomedia")).length == 1);
        Bitmap full = decode(prepared);
        // The untouched crop covers the whole picture, so the size stays 400x300.
        assertEquals(400, full.getWidth());
        assertEquals(300, full.getHeight());
        // The thumbnail path is the prepared path with ".jpg" replaced by "_thumb.jpg"; for
        // example, a.jpg becomes a_thumb.jpg.
        assertEquals(prepared.replace(".jpg", "_thumb.jpg"), result.getStringExtra("imagePreparedThumbFilePath"));
        Bitmap thumb = decode(result.getStringExtra("imagePreparedThumbFilePath"));
        // The thumbnail is square and smaller than the 300-pixel side of the picture.
        assertEquals(thumb.getWidth(), thumb.getHeight());
        assertTrue(thumb.getWidth() < 300);
    }

    // Job 6: rotating right turns the picture a quarter clockwise; OK saves it turned.
    @Test
    public void rotateRightTurnsThePicture() throws Exception {
        ImagePrepareActivity activity = prepare(prepareIntent(picture(), false));
        tap(activity, R.string.image_rotate_right);
        // Rotation runs in the background, so the test waits until the shown width drops to 300.
        await(() -> shownWidth(activity) == 300);

        Bitmap turned = decode(ok(activity).getStringExtra("imagePreparedFilePath"));
        assertEquals(300, turned.getWidth());
        assertEquals(400, turned.getHeight());
        // the left (red) half is now on top
        assertTrue(isRed(turned.getPixel(150, 20)));
        assertTrue(isBlue(turned.getPixel(150, 380)));
    }

    // The crop: dragging the left edge narrows it on both sides, dragging its inside moves it
    // (not past the picture's edge); the prepared picture is exactly the crop.
    @Test
    public void cropRectangleGivesPreparedPictureSize() throws Exception {
        ImagePrepareActivity activity = prepare(prepareIntent(picture(), false));
        ImageView image = activity.findViewById(R.id.image);
        // Mapping the picture corners through the image matrix gives their view coordinates. For
        // example, a picture fitted 800 px wide gives scale 2, so 120 picture pixels is a 240 px
        // drag.
        float[] corners = {0, 0, 400, 300};
        image.getImageMatrix().mapPoints(corners);
        float scale = (corners[2] - corners[0]) / 400f;
        float middleY = (corners[1] + corners[3]) / 2;

        // narrow by 120 picture pixels on each side: 160 wide
        drag(image, corners[0], middleY, 120 * scale);
        // move it far right: it stops at the picture's right edge, over the blue half
        drag(image, (corners[0] + corners[2]) / 2, middleY, 300 * scale);

        // The crop width is 400 - 2*120 = 160. Moved right, the crop stops at x 240..400, which
        // lies entirely in the blue half.
        Bitmap cropped = decode(ok(activity).getStringExtra("imagePreparedFilePath"));
        // A tolerance of 2 pixels allows for rounding between view and picture coordinates.
        assertEquals(160, cropped.getWidth(), 2);
        assertEquals(300, cropped.getHeight());
        // Samples 2 pixels inside each side edge to show that both crop edges fall on blue.
        assertTrue(isBlue(cropped.getPixel(2, 150)));
        assertTrue(isBlue(cropped.getPixel(cropped.getWidth() - 3, 150)));
    }

    // A small crop zooms in on it at the next layout; back returns to the whole picture.
    @Test
    public void smallCropZoomsInAndBackZoomsOut() throws Exception {
        ImagePrepareActivity activity = prepare(prepareIntent(picture(), false));
        ImageView image = activity.findViewById(R.id.image);
        float[] corners = {0, 0, 400, 300};
        image.getImageMatrix().mapPoints(corners);
        // The on-screen width of the whole picture while fitted, before any zoom.
        float fitWidth = corners[2] - corners[0];
        float scale = fitWidth / 400f;
        // narrow the crop to 100x100 picture pixels: left edge in by 150, top edge in by 100
        drag(image, corners[0], (corners[1] + corners[3]) / 2, 150 * scale);
        // Drags the top edge down by 100 picture pixels. The crop then narrows on both sides in
        // each direction: 400 - 2*150 = 100 wide and 300 - 2*100 = 100 tall.
        touch(image, MotionEvent.ACTION_DOWN, (corners[0] + corners[2]) / 2, corners[1]);
        touch(image, MotionEvent.ACTION_MOVE, (corners[0] + corners[2]) / 2, corners[1] + 100 * scale);
        touch(image, MotionEvent.ACTION_UP, (corners[0] + corners[2]) / 2, corners[1] + 100 * scale);

        // The zoom is applied at the next layout; idling for a second lets any animation finish.
        image.requestLayout();
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        float[] zoomed = {0, 0, 400, 300};
        image.getImageMatrix().mapPoints(zoomed);
        // The zoomed picture must be wider on screen than 1.5 times its fitted width.
        assertTrue(zoomed[2] - zoomed[0] > 1.5f * fitWidth);

        // The image view handles back itself (it returns true) and returns to the fitted width,
        // within 1 px.
        assertTrue(image.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        float[] back = {0, 0, 400, 300};
        image.getImageMatrix().mapPoints(back);
        assertEquals(fitWidth, back[2] - back[0], 1);
    }

    // A MediaStore orientation (90) and two left turns (-180) kept over a re-creation make -90,
    // brought to 270: the right (blue) half ends on top.
    @Test
    public void rotationIsNormalisedAfterRecreation() throws Exception {
        File photo = picture();
        // The screen finds this orientation by querying with the path, so it opens the picture
        // already turned, 300 wide.
        MediaStoreProvider.orientations.put(photo.getAbsolutePath(), 90);
        ActivityController<ImagePrepareActivity> controller =
                Robolectric.buildActivity(ImagePrepareActivity.class, prepareIntent(photo, false)).setup();
        shadowOf(getMainLooper()).idle();
        assertEquals(300, shownWidth(controller.get()));
        // Each left turn subtracts 90 degrees: 90 becomes 0 (width 400), then -90 (width 300).
        tap(controller.get(), R.string.image_rotate_left);
        await(() -> shownWidth(controller.get()) == 400);
        tap(controller.get(), R.string.image_rotate_left);
        await(() -> shownWidth(controller.get()) == 300);

        // Recreation destroys and rebuilds the screen, so the -90 must survive in saved state.
        // Normalised to 270, it is three quarter turns clockwise, which puts the blue half on top.
        controller.recreate();
        shadowOf(getMainLooper()).idle();
        Bitmap turned = decode(ok(controller.get()).getStringExtra("imagePreparedFilePath"));
        assertEquals(300, turned.getWidth());
        // y=20 is near the top, now blue; y=380 is near the bottom, now red.
        assertTrue(isBlue(turned.getPixel(150, 20)));
        assertTrue(isRed(turned.getPixel(150, 380)));
    }

    // Cancel answers RESULT_CANCELED; it deletes a camera capture but never a picked picture.
    @Test
    public void cancelDeletesOnlyCameraCapture() throws Exception {
        File picked = picture();
        ImagePrepareActivity activity = prepare(prepareIntent(picked, false));
        // Cancel finishes at once, with no background wait.
        tap(activity, R.string.btn_cancel);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // A picked picture belongs to the user and stays on disk.
        assertTrue(picked.exists());

        // The capture is written to its own folder, apart from the DCIM picture.
        File captured = picture(new File(Environment.getExternalStorageDirectory(), "Dalrino"), "capture.jpg");
        activity = prepare(prepareIntent(captured, true));
        tap(activity, R.string.btn_cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // With the camera flag set, cancelling deletes the capture.
        assertFalse(captured.exists());
    }

    // A picture gone before the screen opens closes it, answering RESULT_CANCELED.
    @Test
    public void missingPictureClosesScreen() {
        // This file is never created.
        File gone = new File(Environment.getExternalStorageDirectory(), "DCIM/gone.jpg");
        // a screen finishing in onCreate goes no further through its lifecycle
        ImagePrepareActivity activity = Robolectric.buildActivity(ImagePrepareActivity.class,
                prepareIntent(gone, false)).create().get();
        // Only create has run, and the screen is already finishing.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    // Retake (shown for a camera capture only) deletes the capture and answers 2.
    @Test
    public void retakeDeletesCaptureAndAnswersTwo() throws Exception {
        File captured = picture(new File(Environment.getExternalStorageDirectory(), "Dalrino"), "capture.jpg");
        ImagePrepareActivity activity = prepare(prepareIntent(captured, true));
        // The camera flag makes retake visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_retake).getVisibility());
        tap(activity, R.string.image_retake);
        assertTrue(activity.isFinishing());
        // Retake answers result code 2, distinct from RESULT_OK and RESULT_CANCELED.
        assertEquals(2, shadowOf(activity).getResultCode());
        assertFalse(captured.exists());
    }

    // Job 6: a picture shared into the app (a MediaStore content URI) is prepared and opens the
    // new document.
    @Test
    public void sharedPictureBecomesNewDocument() throws Exception {
        File photo = picture();
        // Registering the photo as id 1 makes the share URI ".../media/1" resolve to it.
        MediaStoreProvider.paths.add(photo.getAbsolutePath());
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
        ImagePrepareActivity activity = prepare(share);

        tap(activity, R.string.btn_ok);
        // For a share, OK starts the document screen instead of only answering a result, so the
        // test waits for that start.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent document = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), document.getComponent().getClassName());
        assertEquals(Intent.ACTION_INSERT, document.getAction());
        assertEquals(photo.getAbsolutePath(), document.getStringExtra("imageOriginalFilePath"));
        // Running the document screen on the insert intent creates the document and its page,
        // which assertNewDocument then checks.
        Robolectric.buildActivity(DocumentActivity.class, document).setup();
        shadowOf(getMainLooper()).idle();
        assertNewDocument(photo);
    }

    // A shared file inside the app's own data folder is refused (the screen closes); the same
    // picture shared as a file from elsewhere is taken.
    @Test
    public void sharedFileFromAppDataFolderIsRefused() throws Exception {
        // The app's private data folder.
        File dataDir = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        File inside = picture(new File(dataDir, "files"), "private.jpg");
        // a screen finishing in onCreate goes no further through its lifecycle
        ImagePrepareActivity refused = Robolectric.buildActivity(ImagePrepareActivity.class, new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(dataDir, "files/../files/private.jpg")))).create().get();
        // The "../" path still resolves inside the data folder, so the screen refuses it, and the
        // file is left in place.
        assertTrue(refused.isFinishing());
        assertTrue(inside.exists());

        ImagePrepareActivity taken = prepare(new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture())));
        // A file URI from outside the data folder keeps the screen open.
        assertFalse(taken.isFinishing());
        // Nothing is started before OK is tapped.
        assertNull(shadowOf(taken).getNextStartedActivity());
    }
}
