/*
 * Runs the library end to end as an app would. It writes a placeholder licence file, initialises,
 * and prints the licence and algorithm results. It then turns each BMP into raw pixels, measures
 * it and stores its ISO template in a flat database. Finally it compares and searches with the
 * first template and round-trips the first image through WSQ and FIR. Results are only printed, so
 * an error code shows in the output rather than stopping the run.
 */
package com.soldeza.example;

import android.content.Context;

import com.soldeza.fingerprint.ISOANSI;
import com.soldeza.justouch.JustouchFingerAPI;
import com.soldeza.license.JustouchLicenseAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * An app's use of the library, run under Robolectric since the library needs a Context:
 * <pre>mvn -q test -Dtest=JustouchExample -Dimages=a.bmp,b.bmp,c.bmp</pre>
 * It reads 8-bit grayscale BMP fingerprints, compares and searches the first among them, and
 * compresses it. Without -Dimages it takes the samples beside it: two impressions of one finger
 * and one other finger.
 */
@RunWith(RobolectricTestRunner.class)
public class JustouchExample {

    /**
     * These are relative resource names, looked up beside this class in its package.
     */
    private static final String[] SAMPLES = {"finger1-a.bmp", "finger1-b.bmp", "finger2.bmp"};
    private static final int TEMPLATE_SIZE = 1024;
    /**
     * Each database slot holds a 1024-byte template followed by a 4-byte length, so three images
     * take 3 * 1028 = 3084 bytes.
     */
    private static final int DB_SLOT_SIZE = TEMPLATE_SIZE + 4;

    @Test
    public void run() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        JustouchFingerAPI finger = new JustouchFingerAPI();
        JustouchLicenseAPI license = new JustouchLicenseAPI();

        File licenseFile = license.getLicenseFile(context, null);
        // Overwrites the file that getLicenseFile returned with placeholder text before init reads
        // it.
        Files.write(licenseFile.toPath(), "a licence file of this device".getBytes());
        System.out.println("init: " + finger.init(context, licenseFile.getPath()));
        System.out.println("checkLicense: " + license.checkLicense(context, licenseFile.getPath()));
        System.out.println("algorithm: " + finger.getFpAlgVersion());

        String images = System.getProperty("images", "");
        // Names are split on commas with no trimming, so "a.bmp, b.bmp" looks for " b.bmp".
        String[] names = images.isEmpty() ? SAMPLES : images.split(",");
        byte[][] raws = new byte[names.length][];
        byte[] database = new byte[names.length * DB_SLOT_SIZE];
        int width = 0;
        int height = 0;
        for (int i = 0; i < names.length; i++) {
            byte[] bmp = images.isEmpty() ? readSample(names[i]) : Files.readAllBytes(Paths.get(names[i]));
            ByteBuffer header = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
            // BMP header fields are little-endian, with the width at byte 18 and the height at
            // byte 22.
            width = header.getInt(18);
            height = header.getInt(22);
            raws[i] = new byte[width * height];
            finger.convertBMPToRaw(bmp, width, height, raws[i]);
            System.out.printf("%s: %dx%d quality %d, NFIQ %d, area %d%%%n", names[i], width, height,
                    finger.getImageQuality(raws[i], width, height), finger.getNFIQ(raws[i], width, height),
                    finger.getFingerprintArea(raws[i], width, height));

            byte[] template = new byte[TEMPLATE_SIZE];
            int[] length = new int[1];
            int result = finger.createTemplateISO(raws[i], width, height, template, false, length);
            System.out.printf("  ISO template: %d, %d bytes%n", result, length[0]);
            System.arraycopy(template, 0, database, i * DB_SLOT_SIZE, TEMPLATE_SIZE);
            // ByteBuffer.wrap is big-endian by default, so the length is written in that order
            // right after the template. For i = 2 the template starts at 2056 and the length at
            // 3080.
            ByteBuffer.wrap(database).putInt(i * DB_SLOT_SIZE + TEMPLATE_SIZE, length[0]);
        }

        byte[] first = Arrays.copyOf(database, TEMPLATE_SIZE);
        // Starts at 1 so the first template is not compared with itself; a single image prints no
        // comparison.
        for (int i = 1; i < names.length; i++) {
            byte[] other = Arrays.copyOfRange(database, i * DB_SLOT_SIZE, i * DB_SLOT_SIZE + TEMPLATE_SIZE);
            System.out.printf("compare %s with %s: %d%n", names[0], names[i], finger.compareTemplatesISO(first, other));
        }
        // The first template is itself in the database, so the search covers all names.length
        // slots, slot 0 included.
        System.out.printf("search %s among all: index %d%n", names[0], finger.searchTemplatesISO(first, names.length, database));

        byte[] raw = raws[0];
        // Leaves 1024 bytes beyond the pixel count, so output somewhat larger than the raw image
        // still fits.
        byte[] compressed = new byte[raw.length + 1024];
        int[] compressedLength = new int[1];
        byte[] restored = new byte[raw.length];
        int[] restoredWidth = new int[1];
        int[] restoredHeight = new int[1];
        int[] dpi = new int[1];
        int[] type = new int[1];
        int result = finger.compressWSQ(raw, width, height, 500, 10, compressed, compressedLength);
        System.out.printf("WSQ: %d, %d bytes", result, compressedLength[0]);
        result = finger.decompressWSQ(compressed, compressedLength[0], restored, restoredWidth, restoredHeight, dpi);
        System.out.printf(", back: %d, %dx%d at %d dpi, same pixels %b%n", result, restoredWidth[0], restoredHeight[0],
                dpi[0], Arrays.equals(raw, restored));

        // Reuses the WSQ buffers, so the FIR overwrites the compressed data and its length.
        result = finger.makeFIR(raw, width, height, ISOANSI.TYPE_WSQ, 10, compressed, compressedLength);
        System.out.printf("FIR: %d, %d bytes", result, compressedLength[0]);
        // Clears the pixels restored from WSQ, so a match below comes from unmakeFIR alone.
        Arrays.fill(restored, (byte) 0);
        result = finger.unmakeFIR(compressed, restored, restoredWidth, restoredHeight, dpi, type);
        System.out.printf(", back: %d, %dx%d at %d dpi, type %d, same pixels %b%n", result, restoredWidth[0],
                restoredHeight[0], dpi[0], type[0], Arrays.equals(raw, restored));
    }

    private static byte[] readSample(String name) throws IOException {
        // A missing resource gives a null stream, and readAllBytes then throws
        // NullPointerException.
        try (InputStream in = JustouchExample.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }
}
