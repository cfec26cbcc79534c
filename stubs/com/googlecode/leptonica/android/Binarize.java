/*
 * Stand-in for the Leptonica Android library (com.googlecode.leptonica.android, from tess-two):
 * plain Java, working on the picture's pixels.
 */
package com.googlecode.leptonica.android;

public final class Binarize {

    private Binarize() {
    }

    /**
     * Otsu thresholding by tiles, as Leptonica's pixOtsuAdaptiveThreshold: the grey picture is cut
     * into max(1, width / sizeX) by max(1, height / sizeY) tiles (so a size larger than the
     * picture gives one global threshold), each tile gets the Otsu threshold of its histogram
     * (see splitDistribution), the tile thresholds are averaged over (2 * smooth + 1) tiles when
     * smoothX or smoothY is above 0, and every pixel at or below its tile's threshold becomes
     * foreground. Returns 1 bpp.
     */
    public static Pix otsuAdaptiveThreshold(Pix pixs, int sizeX, int sizeY, int smoothX, int smoothY, float scoreFract) {
        int w = pixs.width;
        int h = pixs.height;
        // tess-two rejects a source that is not 8 bpp with an IllegalArgumentException; this stub
        // takes any depth and turns it to grey first.
        int[] grey = pixs.toGrey();
        int nx = Math.max(1, w / sizeX);
        int ny = Math.max(1, h / sizeY);
        int tileW = w / nx;
        int tileH = h / ny;

        int[] thresholds = new int[nx * ny];
        for (int ty = 0; ty < ny; ty++) {
            for (int tx = 0; tx < nx; tx++) {
                int[] histogram = new int[256];
                for (int y = ty * tileH; y < (ty == ny - 1 ? h : (ty + 1) * tileH); y++) {
                    for (int x = tx * tileW; x < (tx == nx - 1 ? w : (tx + 1) * tileW); x++) {
                        histogram[grey[y * w + x]]++;
                    }
                }
                thresholds[ty * nx + tx] = splitDistribution(histogram, scoreFract);
            }
        }

        if (smoothX > 0 || smoothY > 0) {
            // the smoothing window cannot be wider than the tile array
            int sx = Math.min(smoothX, (nx - 1) / 2);
            int sy = Math.min(smoothY, (ny - 1) / 2);
            thresholds = Enhance.boxMean(thresholds, nx, ny, sx, sy);
        }

        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int ty = Math.min(ny - 1, y / tileH);
            for (int x = 0; x < w; x++) {
                int tx = Math.min(nx - 1, x / tileW);
                out[y * w + x] = grey[y * w + x] <= thresholds[ty * nx + tx] ? 1 : 0;
            }
        }
        return new Pix(w, h, 1, out);
    }

    /**
     * Otsu's split of a 256-bin histogram, as Leptonica's numaSplitDistribution: the score of a
     * split t (values 0..t dark, t+1..255 light) is the between-class variance; among the splits
     * scoring at least (1 - scoreFract) times the best, the one with the fewest pixels at its value
     * is taken, which puts the threshold in the valley between the two peaks. Returns t.
     */
    static int splitDistribution(int[] histogram, float scoreFract) {
        long total = 0;
        double sumAll = 0;
        for (int i = 0; i < 256; i++) {
            total += histogram[i];
            sumAll += (double) i * histogram[i];
        }
        double[] scores = new double[256];
        double maxScore = 0;
        int best = 0;
        long count0 = 0;
        double sum0 = 0;
        for (int t = 0; t < 255; t++) {
            count0 += histogram[t];
            sum0 += (double) t * histogram[t];
            long count1 = total - count0;
            if (count0 == 0 || count1 == 0) {
                continue;
            }
            double mean0 = sum0 / count0;
            double mean1 = (sumAll - sum0) / count1;
            scores[t] = (double) count0 * count1 * (mean0 - mean1) * (mean0 - mean1);
            if (scores[t] > maxScore) {
                maxScore = scores[t];
                best = t;
            }
        }
        if (maxScore == 0) {
            // a single grey level: foreground when it is dark, background when it is light
            for (int v = 0; v < 256; v++) {
                if (histogram[v] > 0) {
                    return v < 128 ? v : v - 1;
                }
            }
            return 0;
        }
        int chosen = best;
        double minScore = (1 - scoreFract) * maxScore;
        for (int t = 0; t < 255; t++) {
            if (scores[t] >= minScore && histogram[t] < histogram[chosen]) {
                chosen = t;
            }
        }
        return chosen;
    }
}
