/*
 * Produces deterministic 8-bit greyscale images of WIDTH x HEIGHT pixels, one byte per pixel, for
 * tests that need fingerprint-like input without image files.
 */
package com.soldeza.justouch;

import java.util.Arrays;
import java.util.Random;

/**
 * Draws synthetic fingerprints: ridges cos(2*pi*r/9 + sum of +-atan2(y-yi, x-xi)) over 40 random
 * points inside an ellipse on white. The same seed shifted is another impression of that finger.
 */
public final class Fingerprints {

    public static final int WIDTH = 256;
    public static final int HEIGHT = 360;
    private static final int POINTS = 40;

    private Fingerprints() {
    }

    /**
     * The points depend only on the seed and are placed around the shifted centre. The same seed
     * with a shift therefore moves the whole pattern, ridges and outline alike.
     */
    public static byte[] draw(long seed, int shiftX, int shiftY) {
        Random random = new Random(seed);
        double centerX = WIDTH / 2.0 + shiftX;
        double centerY = HEIGHT / 2.0 + shiftY;
        double[] pointX = new double[POINTS];
        double[] pointY = new double[POINTS];
        double[] sign = new double[POINTS];
        for (int i = 0; i < POINTS; i++) {
            double angle = random.nextDouble() * 2 * Math.PI;
            // The square root spreads points evenly over the area instead of bunching them at the
            // centre.
            double distance = Math.sqrt(random.nextDouble());
            pointX[i] = centerX + Math.cos(angle) * distance * 100;
            pointY[i] = centerY + Math.sin(angle) * distance * 150;
            sign[i] = random.nextBoolean() ? 1 : -1;
        }
        byte[] image = new byte[WIDTH * HEIGHT];
        Arrays.fill(image, (byte) 255);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                double ellipseX = (x - centerX) / 110;
                double ellipseY = (y - centerY) / 160;
                // Pixels outside the 110 by 160 ellipse stay white.
                if (ellipseX * ellipseX + ellipseY * ellipseY > 1) {
                    continue;
                }
                double phase = 2 * Math.PI * Math.hypot(x - centerX, y - centerY) / 9;
                for (int i = 0; i < POINTS; i++) {
                    phase += sign[i] * Math.atan2(y - pointY[i], x - pointX[i]);
                }
                // Maps the cosine from -1..1 to 0..255. The byte cast keeps the low eight bits, so
                // 255 is stored as -1.
                image[y * WIDTH + x] = (byte) (127.5 + 127.5 * Math.cos(phase));
            }
        }
        return image;
    }
}
