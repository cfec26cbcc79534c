/*
 * Stand-in for the Leptonica Android library (com.googlecode.leptonica.android, from tess-two):
 * plain Java, working on the bitmap's pixels.
 */
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

public final class ReadFile {

    private ReadFile() {
    }

    /** Copies the bitmap's pixels into a 32 bpp Pix. */
    public static Pix readBitmap(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        // Any bitmap config passes here; tess-two demands ARGB_8888.
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        return new Pix(w, h, 32, pixels);
    }
}
