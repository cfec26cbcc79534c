/*
 * Stand-in for the Leptonica Android library (com.googlecode.leptonica.android, from tess-two):
 * plain Java, working on the picture's pixels; files go out through Bitmap.compress.
 */
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class WriteFile {

    private WriteFile() {
    }

    /** An ARGB_8888 bitmap of the Pix: 1 bpp as black and white, 8 bpp as grey. */
    public static Bitmap writeBitmap(Pix pixs) {
        int[] pixels = new int[pixs.width * pixs.height];
        for (int i = 0; i < pixels.length; i++) {
            int v = pixs.data[i];
            if (pixs.depth == 1) {
                pixels[i] = v == 1 ? 0xFF000000 : 0xFFFFFFFF;
            } else if (pixs.depth == 8) {
                pixels[i] = 0xFF000000 | (v << 16) | (v << 8) | v;
            } else {
                pixels[i] = v;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(pixs.width, pixs.height, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, pixs.width, 0, 0, pixs.width, pixs.height);
        return bmp;
    }

    /**
     * Writes the Pix in the format its file name implies: PNG for .png, JPEG for .jpg/.jpeg.
     * Returns false for another extension or when writing fails.
     */
    public static boolean writeImpliedFormat(Pix pixs, File file) {
        String name = file.getName().toLowerCase();
        Bitmap.CompressFormat format;
        if (name.endsWith(".png")) {
            format = Bitmap.CompressFormat.PNG;
        } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            format = Bitmap.CompressFormat.JPEG;
        } else {
            // Leptonica also writes other formats named by the extension, such as .bmp and .tif,
            // but this stub returns false for them.
            return false;
        }
        Bitmap bmp = writeBitmap(pixs);
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bmp.compress(format, 100, out);
        } catch (IOException e) {
            return false;
        } finally {
            bmp.recycle();
        }
    }
}
