/*
 * Stand-in for the Leptonica Android library (com.googlecode.leptonica.android, from tess-two):
 * plain Java, working on the picture's pixels.
 */
package com.googlecode.leptonica.android;

public final class Convert {

    private Convert() {
    }

    /** An 8 bpp grey copy of the Pix. */
    public static Pix convertTo8(Pix pixs) {
        return new Pix(pixs.width, pixs.height, 8, pixs.toGrey());
    }
}
