/*
 * Stand-in for the Leptonica Android library (com.googlecode.leptonica.android, from tess-two):
 * plain Java, working on the picture's pixels.
 */
package com.googlecode.leptonica.android;

public final class Enhance {

    /** Leptonica's defaults for unsharp masking. */
    private static final int DEFAULT_UNSHARP_HALFWIDTH = 1;
    private static final float DEFAULT_UNSHARP_FRACTION = 0.3f;

    private Enhance() {
    }

    /**
     * Sharpens by unsharp masking: each value gets fraction times its difference from the mean of
     * its (2 * halfwidth + 1) square neighbourhood added. Colour is sharpened per channel; 8 bpp
     * (and 1 bpp, taken as grey) gives 8 bpp.
     */
    public static Pix unsharpMasking(Pix pixs) {
        int w = pixs.width;
        int h = pixs.height;
        if (pixs.depth == 32) {
            int[] out = new int[w * h];
            for (int i = 0; i < out.length; i++) {
                out[i] = pixs.data[i] & 0xFF000000;
            }
            for (int shift = 0; shift <= 16; shift += 8) {
                int[] channel = new int[w * h];
                for (int i = 0; i < channel.length; i++) {
                    channel[i] = (pixs.data[i] >> shift) & 0xFF;
                }
                int[] sharp = sharpen(channel, w, h, DEFAULT_UNSHARP_HALFWIDTH, DEFAULT_UNSHARP_FRACTION);
                for (int i = 0; i < out.length; i++) {
                    out[i] |= sharp[i] << shift;
                }
            }
            return new Pix(w, h, 32, out);
        }
        return new Pix(w, h, 8, sharpen(pixs.toGrey(), w, h, DEFAULT_UNSHARP_HALFWIDTH, DEFAULT_UNSHARP_FRACTION));
    }

    private static int[] sharpen(int[] grey, int w, int h, int halfwidth, float fraction) {
        int[] mean = boxMean(grey, w, h, halfwidth, halfwidth);
        int[] out = new int[grey.length];
        for (int i = 0; i < out.length; i++) {
            int v = Math.round(grey[i] + fraction * (grey[i] - mean[i]));
            out[i] = Math.max(0, Math.min(255, v));
        }
        return out;
    }

    /** Mean over the window of the given half widths, clipped at the picture's edges. */
    static int[] boxMean(int[] values, int w, int h, int halfX, int halfY) {
        // summed-area table, one row and column larger than the picture
        long[] sum = new long[(w + 1) * (h + 1)];
        for (int y = 0; y < h; y++) {
            long row = 0;
            for (int x = 0; x < w; x++) {
                row += values[y * w + x];
                sum[(y + 1) * (w + 1) + x + 1] = sum[y * (w + 1) + x + 1] + row;
            }
        }
        int[] mean = new int[values.length];
        for (int y = 0; y < h; y++) {
            int y0 = Math.max(0, y - halfY);
            int y1 = Math.min(h, y + halfY + 1);
            for (int x = 0; x < w; x++) {
                int x0 = Math.max(0, x - halfX);
                int x1 = Math.min(w, x + halfX + 1);
                long s = sum[y1 * (w + 1) + x1] - sum[y0 * (w + 1) + x1] - sum[y1 * (w + 1) + x0] + sum[y0 * (w + 1) + x0];
                mean[y * w + x] = (int) (s / ((long) (x1 - x0) * (y1 - y0)));
            }
        }
        return mean;
    }
}
