/*
 * Robolectric tests that turn a photographed page into a pure black-and-white PNG, both through
 * the static preProcessImage call and through the processing screen, which shows, saves and offers
 * to upload the result. Each test draws a 600x400 page JPEG with a background that shades darker
 * to the right and rows of small L-shaped marks. It then checks that the output holds only opaque
 * black or white pixels, with the marks black and the margin white, for both dark marks on a light
 * page and light marks on a dark page.
 */
package com.dalrino.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalrino.android.ui.ImageProcessingActivity;
import com.dalrino.android.ui.SingleUploadActivity;
import com.dalrino.android.utils.ImageUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** Pre-processing of a page picture (ImageUtilities.preProcessImage) and the image processing screen. */
@RunWith(RobolectricTestRunner.class)
public class ImageProcessingTest {

    /**
     * A photographed page: a background getting darker to the right, and rows of blocky "letters"
     * in the given colours. Saved as JPEG; returns its path.
     */
    private static String pagePicture(String name, int page, int text) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        for (int x = 0; x < 600; x++) {
            // shade runs from 0 to 29; for example, x=599 gives 29. The page colours used are at
            // least 60 per channel, so no channel goes negative.
            int shade = x / 20;
            paint.setColor(Color.rgb(Color.red(page) - shade, Color.green(page) - shade, Color.blue(page) - shade));
            canvas.drawRect(x, 0, x + 1, 400, paint);
        }
        paint.setColor(text);
        for (int row = 0; row < 10; row++) {
            for (int letter = 0; letter < 40; letter++) {
                // Marks sit 14 px apart: the last left edge is 20 + 39*14 = 566, ending at 575,
                // inside the 600 width. Rows sit 38 apart: the last top is 362 and its bottom is
                // 378.
                int left = 20 + letter * 14;
                int top = 20 + row * 38;
                // A 3x16 vertical stroke and a 9x3 base together form an L.
                canvas.drawRect(left, top, left + 3, top + 16, paint);
                canvas.drawRect(left, top + 13, left + 9, top + 16, paint);
            }
        }
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    private static Bitmap decode(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Asserts every pixel is opaque black or white and returns the share of black pixels. */
    private static double blackShare(Bitmap bmp) {
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        int black = 0;
        for (int p : pixels) {
            // The hex message shows the first pixel that is neither black nor white.
            assertTrue(Integer.toHexString(p), p == Color.BLACK || p == Color.WHITE);
            if (p == Color.BLACK) {
                black++;
            }
        }
        return black / (double) pixels.length;
    }

    @Test
    public void preProcessImageGivesTwoColourPng() throws Exception {
        String scan = ImageUtilities.preProcessImage(pagePicture("page.jpg", Color.rgb(235, 230, 220), Color.rgb(30, 30, 40)));

        // The output goes to the Scans folder under external storage, as a PNG.
        assertTrue(scan, scan.startsWith(Environment.getExternalStorageDirectory() + "/Dalrino/Scans/") && scan.endsWith(".png"));
        Bitmap png = decode(scan);
        // The width is kept at 600.
        assertEquals(600, png.getWidth());
        double black = blackShare(png);
        // the letters, and only they, come out black
        assertTrue("black share " + black, black > 0.05 && black < 0.25);
        // (21,25) lies in the first mark's stroke (x 20..22, y 20..35). (30,10) lies in the top
        // margin above every row.
        assertEquals(Color.BLACK, png.getPixel(21, 25));
        assertEquals(Color.WHITE, png.getPixel(30, 10));
    }

    @Test
    public void lightTextOnDarkPageComesOutAsDarkTextOnWhite() throws Exception {
        // Inverted input: the light marks must still come out black on white.
        String scan = ImageUtilities.preProcessImage(pagePicture("dark.jpg", Color.rgb(60, 60, 60), Color.rgb(240, 240, 240)));

        Bitmap png = decode(scan);
        double black = blackShare(png);
        assertTrue("black share " + black, black > 0.05 && black < 0.25);
        assertEquals(Color.BLACK, png.getPixel(21, 25));
        assertEquals(Color.WHITE, png.getPixel(30, 10));
    }

    @Test
    public void imageProcessingScreenShowsAndSavesPngAndSendsIt() throws Exception {
        String photo = pagePicture("photo.jpg", Color.rgb(235, 230, 220), Color.rgb(30, 30, 40));
        Intent intent = new Intent().putExtra("imageFileUri", photo);
        ImageProcessingActivity activity = Robolectric.buildActivity(ImageProcessingActivity.class, intent).setup().get();

        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertTrue(blackShare(shown) > 0.05);
        // Exactly one PNG is expected in the screen's Scans folder.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "PageKeeper/Scans").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        Bitmap png = decode(saved[0].getAbsolutePath());
        assertEquals(shown.getWidth(), png.getWidth());
        // Called only for the black-or-white check inside it.
        blackShare(png);

        // The upload button is taken as the second child of the image's parent layout, so this
        // test depends on that order.
        LinearLayout root = (LinearLayout) ((ImageView) activity.findViewById(R.id.image)).getParent();
        ((Button) root.getChildAt(1)).performClick();
        Intent upload = shadowOf(activity).getNextStartedActivity();
        assertNotNull(upload);
        assertEquals(SingleUploadActivity.class.getName(), upload.getComponent().getClassName());
        // The upload extra is the file URI of the saved PNG.
        assertEquals(Uri.fromFile(saved[0]), upload.getExtras().get("imageFileUri"));
    }

    @Test
    public void imageProcessingScreenClosesWhenThePictureIsGone() {
        // The named file is never created, so the screen finds no picture.
        Intent intent = new Intent().putExtra("imageFileUri",
                new File(Environment.getExternalStorageDirectory(), "gone.jpg").getAbsolutePath());
        // a screen finishing in onCreate goes no further through its lifecycle
        assertTrue(Robolectric.buildActivity(ImageProcessingActivity.class, intent).create().get().isFinishing());
    }
}
