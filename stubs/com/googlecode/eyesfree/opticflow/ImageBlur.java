/*
 * Stand-in for the eyesfree opticflow ImageBlur library (com.googlecode.eyesfree.opticflow):
 * plain Java, measuring the sharpness of the given pixels.
 */
package com.googlecode.eyesfree.opticflow;

public final class ImageBlur {

    private ImageBlur() {
    }

    /**
     * Sharpness of a picture given as interleaved YCbCr bytes (3 per pixel, row order), from 0
     * (blurred) to 1 (sharp), read from the luma: the energy of the second differences between
     * neighbours over twice that of the first differences, both directions together. A sharp
     * step between two levels gives 1; the same step spread over n pixels gives about 1/n. A
     * picture without any contrast gives 1.
     */
    public static float isBlurred(byte[] ycbcr, int width, int height) {
        int[] luma = new int[width * height];
        for (int i = 0; i < luma.length; i++) {
            luma[i] = ycbcr[i * 3] & 0xFF;
        }
        double firstEnergy = 0;
        double secondEnergy = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int v = luma[y * width + x];
                if (x > 0) {
                    double d = v - luma[y * width + x - 1];
                    firstEnergy += d * d;
                    if (x < width - 1) {
                        double l = luma[y * width + x + 1] - 2 * v + luma[y * width + x - 1];
                        secondEnergy += l * l;
                    }
                }
                if (y > 0) {
                    double d = v - luma[(y - 1) * width + x];
                    firstEnergy += d * d;
                    if (y < height - 1) {
                        double l = luma[(y + 1) * width + x] - 2 * v + luma[(y - 1) * width + x];
                        secondEnergy += l * l;
                    }
                }
            }
        }
        if (firstEnergy == 0) {
            return 1f;
        }
        return (float) Math.min(1.0, secondEnergy / (2 * firstEnergy));
    }
}
