/*
 * Stand-in for the Leptonica Android library (com.googlecode.leptonica.android, from tess-two):
 * plain Java, working on the picture's pixels.
 */
package com.googlecode.leptonica.android;

public final class AdaptiveMap {

    /** Leptonica's defaults for the morphological background normalisation. */
    private static final int NORM_REDUCTION = 16;
    private static final int NORM_SIZE = 3;
    private static final int NORM_BG_VALUE = 200;

    private AdaptiveMap() {
    }

    /**
     * Evens out the background of a page with dark text: the background map is the brightest
     * value of each 16x16 block, closed (dilated then eroded) over 3x3 blocks so that text
     * disappears from it; every pixel is then scaled so that its background becomes 200.
     * Returns 8 bpp grey.
     */
    public static Pix backgroundNormMorph(Pix pixs) {
        // Leptonica's pixBackgroundNormMorph keeps a 32 bpp colour picture in colour, normalising
        // each channel, while this stub always returns 8 bpp grey.
        int w = pixs.width;
        int h = pixs.height;
        int[] grey = pixs.toGrey();
        int mw = (w + NORM_REDUCTION - 1) / NORM_REDUCTION;
        int mh = (h + NORM_REDUCTION - 1) / NORM_REDUCTION;
        int[] map = new int[mw * mh];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int m = (y / NORM_REDUCTION) * mw + x / NORM_REDUCTION;
                map[m] = Math.max(map[m], grey[y * w + x]);
            }
        }
        // grey closing: dilation (max) then erosion (min)
        map = filter(filter(map, mw, mh, true), mw, mh, false);

        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int bg = Math.max(1, map[(y / NORM_REDUCTION) * mw + x / NORM_REDUCTION]);
                out[y * w + x] = Math.min(255, grey[y * w + x] * NORM_BG_VALUE / bg);
            }
        }
        return new Pix(w, h, 8, out);
    }

    /**
     * Thresholds the picture with one global Otsu threshold and returns the mean grey value
     * (0-255) of the result, black counting 0 and white 255: a high value means mostly light
     * background, a low one mostly dark.
     */
    public static int averageAfterOtsu(Pix pixs) {
        int[] grey = pixs.toGrey();
        int[] histogram = new int[256];
        for (int v : grey) {
            histogram[v]++;
        }
        int threshold = Binarize.splitDistribution(histogram, 0f);
        long white = 0;
        for (int v : grey) {
            if (v > threshold) {
                white++;
            }
        }
        return (int) (white * 255 / Math.max(1, grey.length));
    }

    /** Max (dilation) or min (erosion) over the NORM_SIZE square around each cell. */
    private static int[] filter(int[] map, int mw, int mh, boolean max) {
        int half = NORM_SIZE / 2;
        int[] out = new int[map.length];
        for (int y = 0; y < mh; y++) {
            for (int x = 0; x < mw; x++) {
                int v = max ? 0 : 255;
                for (int yy = Math.max(0, y - half); yy <= Math.min(mh - 1, y + half); yy++) {
                    for (int xx = Math.max(0, x - half); xx <= Math.min(mw - 1, x + half); xx++) {
                        v = max ? Math.max(v, map[yy * mw + xx]) : Math.min(v, map[yy * mw + xx]);
                    }
                }
                out[y * mw + x] = v;
            }
        }
        return out;
    }
}
