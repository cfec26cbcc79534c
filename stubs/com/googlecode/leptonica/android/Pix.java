/*
 * Stand-in for the Leptonica Android library (com.googlecode.leptonica.android, from tess-two):
 * plain Java, working on the picture's pixels held in this class.
 */
package com.googlecode.leptonica.android;

/**
 * An image in memory: 32 bpp (ARGB), 8 bpp (grey 0-255) or 1 bpp (1 = black foreground,
 * 0 = white background), one int per pixel in row order.
 */
public class Pix {

    final int width;
    final int height;
    final int depth;
    int[] data;

    Pix(int width, int height, int depth, int[] data) {
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDepth() {
        return depth;
    }

    /** Frees the pixels; the Pix must not be used afterwards. */
    public void recycle() {
        // In tess-two recycle frees the native Leptonica image; this stub only drops the pixel
        // array, so a later pixel read throws NullPointerException.
        data = null;
    }

    /**
     * The grey value (0-255) of every pixel. Colour goes to luminance with Leptonica's weights
     * (0.3 red, 0.5 green, 0.2 blue); 1 bpp gives 0 for black and 255 for white.
     */
    int[] toGrey() {
        int[] grey = new int[width * height];
        for (int i = 0; i < grey.length; i++) {
            int v = data[i];
            if (depth == 32) {
                grey[i] = (int) (0.3f * ((v >> 16) & 0xFF) + 0.5f * ((v >> 8) & 0xFF) + 0.2f * (v & 0xFF) + 0.5f);
            } else if (depth == 1) {
                grey[i] = v == 1 ? 0 : 255;
            } else {
                grey[i] = v;
            }
        }
        return grey;
    }
}
