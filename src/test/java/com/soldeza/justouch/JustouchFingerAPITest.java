/*
 * Tests JustouchFingerAPI under Robolectric with synthetic images from Fingerprints. It covers
 * initialisation error codes, image measures, and template creation, comparison and search in ANSI
 * 378 and both ISO formats. It also covers WSQ and FIR round trips and BMP conversion. The create,
 * compare and search helpers pick the API call for a format, so most tests loop over FORMATS.
 * SDK_INT is restored after each test.
 */
package com.soldeza.justouch;

import static com.soldeza.justouch.Fingerprints.HEIGHT;
import static com.soldeza.justouch.Fingerprints.WIDTH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.os.Build;

import com.soldeza.fingerprint.ISOANSI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JustouchFingerAPITest {

    /**
     * A search database slot holds 1024 template bytes and a 4-byte field, which the search test
     * leaves zero.
     */
    private static final int SLOT = 1024 + 4;
    private static final byte[] FINGER = Fingerprints.draw(1, 0, 0);
    /**
     * Uses the same seed as FINGER shifted 4 right and 3 down, giving a second impression of that
     * finger; OTHER_FINGER uses another seed.
     */
    private static final byte[] SAME_FINGER = Fingerprints.draw(1, 4, 3);
    private static final byte[] OTHER_FINGER = Fingerprints.draw(2, 0, 0);
    private static final byte[] BLANK = new byte[WIDTH * HEIGHT];

    static {
        // 255 is stored as byte -1, giving an all-white image with no ridges.
        Arrays.fill(BLANK, (byte) 255);
    }

    private final JustouchFingerAPI api = new JustouchFingerAPI();
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Read when each test instance is made, before any test overwrites SDK_INT through reflection.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    // ANSI 378, ISO 19794-2:2005, ISO 19794-2:2011
    private static final int ANSI = 0;
    private static final int ISO = 1;
    private static final int ISO2011 = 2;
    /**
     * The helpers switch on these values, and any value other than ANSI or ISO falls through to
     * ISO 2011.
     */
    private static final int[] FORMATS = {ANSI, ISO, ISO2011};

    private int create(int format, byte[] image, int minMinutiae, byte[] template, int[] length) {
        switch (format) {
            case ANSI:
                return api.createTemplateANSI(image, WIDTH, HEIGHT, minMinutiae, template, false, length);
            case ISO:
                return api.createTemplateISO(image, WIDTH, HEIGHT, minMinutiae, template, false, length);
            default:
                return api.createTemplateISO2011(image, WIDTH, HEIGHT, minMinutiae, template, false, length);
        }
    }

    private int compare(int format, byte[] template1, byte[] template2) {
        switch (format) {
            case ANSI:
                return api.compareTemplatesANSI(template1, template2);
            case ISO:
                return api.compareTemplatesISO(template1, template2);
            default:
                return api.compareTemplatesISO2011(template1, template2);
        }
    }

    private int search(int format, byte[] template, int count, byte[] database) {
        switch (format) {
            case ANSI:
                return api.searchTemplatesANSI(template, count, database);
            case ISO:
                return api.searchTemplatesISO(template, count, database);
            default:
                return api.searchTemplatesISO2011(template, count, database);
        }
    }

    @After
    public void restoreSdk() {
        // SDK_INT is a static field, so without this a test's forced SDK level would carry into
        // later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private byte[] template(int format, byte[] image) {
        byte[] template = new byte[1024];
        // A minMinutiae of 0 sets no lower bound, and any create result other than 0 fails the
        // test here.
        assertEquals(0, create(format, image, 0, template, new int[1]));
        return template;
    }

    private static void assertAlgorithmError(int code) {
        assertTrue("not an algorithm error: " + code, code <= -2000 && code >= -2999);
    }

    @Test
    public void initChecksFileSystemPermissionAndLicence() throws Exception {
        File licence = new File(context.getFilesDir(), "licence.dat");
        // No file gives -1002, and a file of placeholder text gives -1006 at the runner's default
        // SDK.
        assertEquals(-1002, api.init(context, licence.getPath()));
        Files.write(licence.toPath(), "not a licence".getBytes());
        assertEquals(-1006, api.init(context, licence.getPath()));

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        // On Android P the same file gives -1007 without READ_PHONE_STATE, then an algorithm-range
        // error once it is granted. The outcome therefore rests on the SDK level and the
        // permission, not on the file alone.
        assertEquals(-1007, api.init(context, licence.getPath()));
        Shadows.shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertAlgorithmError(api.init(context, licence.getPath()));
    }

    @Test
    public void freeAndVersion() {
        assertEquals(0, api.free());
        assertTrue(api.getFpAlgVersion().contains("SourceAFIS"));
    }

    @Test
    public void qualityNfiqAndAreaOfFingerAndBlank() {
        int quality = api.getImageQuality(FINGER, WIDTH, HEIGHT);
        assertTrue("quality " + quality, quality > 50 && quality <= 100);
        int nfiq = api.getNFIQ(FINGER, WIDTH, HEIGHT);
        assertTrue("nfiq " + nfiq, nfiq >= 3 && nfiq <= 5);
        int area = api.getFingerprintArea(FINGER, WIDTH, HEIGHT);
        assertTrue("area " + area, area > 40 && area < 100);

        // A blank image fails quality with -2020, while NFIQ gives 1 and the area gives 0 rather
        // than an error.
        assertEquals(-2020, api.getImageQuality(BLANK, WIDTH, HEIGHT));
        assertEquals(1, api.getNFIQ(BLANK, WIDTH, HEIGHT));
        assertEquals(0, api.getFingerprintArea(BLANK, WIDTH, HEIGHT));
    }

    @Test
    public void templatesCarryLengthAndMinutiaeCount() {
        byte[] ansi = new byte[1024];
        int[] length = new int[1];
        assertEquals(0, create(ANSI, FINGER, 0, ansi, length));
        assertEquals("FMR\0 20\0", new String(ansi, 0, 8));
        // Byte 29, read unsigned, is taken as the minutiae count and then serves as the exact
        // bound for every format.
        int minutiae = ansi[29] & 0xFF;
        assertTrue("minutiae " + minutiae, minutiae >= 15);

        for (int format : FORMATS) {
            byte[] template = new byte[1024];
            assertEquals(0, create(format, FINGER, minutiae, template, length));
            // Each minutia needs at least 6 bytes over a 24-byte base, so 20 minutiae mean at
            // least 144 bytes.
            assertTrue(length[0] >= 24 + minutiae * 6 && length[0] < 1024);
            // The buffer starts zeroed, so this proves nothing is written past the reported
            // length.
            assertTrue(Arrays.equals(new byte[1024 - length[0]], Arrays.copyOfRange(template, length[0], 1024)));
            // A minimum equal to the count passes and one more fails, so the bound is inclusive.
            assertEquals(JustouchFingerAPI.ERROR_ALG_MINUTIAE, create(format, FINGER, minutiae + 1, template, length));
            assertEquals(-2020, create(format, BLANK, 0, template, length));
        }
        byte[] extended = new byte[1024];
        // The shorter overload writes a record with the same header.
        assertEquals(0, api.createTemplateISO(FINGER, WIDTH, HEIGHT, extended));
        assertEquals("FMR\0 20\0", new String(extended, 0, 8));

        assertThrows(NullPointerException.class, () -> api.createTemplateISO2011(null, WIDTH, HEIGHT, extended));
        // An image of 256 bytes for 256 x 360 pixels is rejected with an exception, not a return
        // code.
        assertThrows(IllegalArgumentException.class, () -> api.createTemplateANSI(new byte[WIDTH], WIDTH, HEIGHT, extended));
    }

    @Test
    public void compareSameAndOtherFinger() {
        for (int format : FORMATS) {
            byte[] finger = template(format, FINGER);
            // The shifted impression must score exactly 100 and the other finger below 20.
            assertEquals(100, compare(format, finger, template(format, SAME_FINGER)));
            assertTrue(compare(format, finger, template(format, OTHER_FINGER)) < 20);
            // A zeroed template gives an error, not a low score.
            assertAlgorithmError(compare(format, finger, new byte[1024]));
        }
        // An ANSI record given to the ISO comparison is rejected rather than converted.
        assertAlgorithmError(compare(ISO, template(ANSI, FINGER), template(ISO, FINGER)));
    }

    @Test
    public void searchFindsIndexOrReportsNotFound() {
        for (int format : FORMATS) {
            byte[] database = new byte[2 * SLOT];
            System.arraycopy(template(format, OTHER_FINGER), 0, database, 0, 1024);
            System.arraycopy(template(format, SAME_FINGER), 0, database, SLOT, 1024);
            byte[] finger = template(format, FINGER);
            // OTHER_FINGER sits in slot 0 and SAME_FINGER in slot 1, so the zero-based hit is 1.
            // With a count of 1 only slot 0 is searched, and finding no match is an algorithm
            // error.
            assertEquals(1, search(format, finger, 2, database));
            assertAlgorithmError(search(format, finger, 1, database));
        }
    }

    @Test
    public void wsqAndFirRoundTrips() {
        byte[] wsq = new byte[WIDTH * HEIGHT];
        int[] wsqLength = new int[1];
        int[] width = new int[1];
        int[] height = new int[1];
        int[] dpi = new int[1];
        int[] type = new int[1];
        byte[] raw = new byte[WIDTH * HEIGHT];

        // Compresses at 500 dpi and ratio 10; the decompressed pixels, size and dpi must equal the
        // input.
        assertEquals(0, api.compressWSQ(FINGER, WIDTH, HEIGHT, 500, 10, wsq, wsqLength));
        assertEquals(0, api.decompressWSQ(wsq, wsqLength[0], raw, width, height, dpi));
        assertArrayEquals(FINGER, raw);
        assertArrayEquals(new int[]{WIDTH, HEIGHT, 500}, new int[]{width[0], height[0], dpi[0]});

        // The earlier size becomes the upper bound here and 1000 dpi must come back; one byte less
        // at 500 dpi fails.
        assertEquals(0, api.compressWSQBySize(FINGER, WIDTH, HEIGHT, 1000, 0, wsqLength[0], wsq, wsqLength));
        assertEquals(0, api.decompressWSQ(wsq, wsqLength[0], raw, width, height, dpi));
        assertEquals(1000, dpi[0]);
        assertAlgorithmError(api.compressWSQBySize(FINGER, WIDTH, HEIGHT, 500, 0, wsqLength[0] - 1, wsq, wsqLength));
        assertAlgorithmError(api.decompressWSQ(new byte[64], 64, raw, width, height, dpi));

        byte[] fir = new byte[WIDTH * HEIGHT];
        int[] firLength = new int[1];
        // Cleared so the comparison below passes only if unmakeFIR wrote the pixels.
        Arrays.fill(raw, (byte) 0);
        assertEquals(0, api.makeFIR(OTHER_FINGER, WIDTH, HEIGHT, ISOANSI.TYPE_J2K, 10, fir, firLength));
        assertEquals(0, api.unmakeFIR(fir, raw, width, height, dpi, type));
        assertArrayEquals(OTHER_FINGER, raw);
        // makeFIR takes no dpi, yet 500 is read back along with the J2K type.
        assertArrayEquals(new int[]{WIDTH, HEIGHT, 500, ISOANSI.TYPE_J2K}, new int[]{width[0], height[0], dpi[0], type[0]});
        assertEquals(0, api.makeFIRBySize(FINGER, WIDTH, HEIGHT, ISOANSI.TYPE_WSQ, 0, firLength[0] * 2, fir, firLength));
        // A 100-byte maximum size is too small, and so is the 100-byte output buffer in the next
        // call.
        assertAlgorithmError(api.makeFIRBySize(FINGER, WIDTH, HEIGHT, ISOANSI.TYPE_WSQ, 0, 100, fir, firLength));
        assertAlgorithmError(api.makeFIR(FINGER, WIDTH, HEIGHT, ISOANSI.TYPE_WSQ, 10, new byte[100], firLength));
    }

    @Test
    public void rawToBmpAndBack() {
        // 1078 is a 14-byte file header plus a 40-byte info header plus 256 palette entries of 4
        // bytes. Rows of 256 pixels need no padding.
        byte[] bmp = new byte[1078 + WIDTH * HEIGHT];
        assertEquals(0, api.convertRawToBMP(FINGER, WIDTH, HEIGHT, bmp));
        assertEquals("BM", new String(bmp, 0, 2));
        // Width and height are the low two bytes of the little-endian fields at offsets 18 and 22.
        assertEquals(WIDTH, (bmp[18] & 0xFF) | (bmp[19] & 0xFF) << 8);
        assertEquals(HEIGHT, (bmp[22] & 0xFF) | (bmp[23] & 0xFF) << 8);
        // rows are stored bottom-up
        assertArrayEquals(Arrays.copyOf(FINGER, WIDTH), Arrays.copyOfRange(bmp, bmp.length - WIDTH, bmp.length));

        byte[] raw = new byte[WIDTH * HEIGHT];
        assertEquals(0, api.convertBMPToRaw(bmp, WIDTH, HEIGHT, raw));
        assertArrayEquals(FINGER, raw);

        // a width of 3 pads each BMP row to 4 bytes
        byte[] small = {1, 2, 3, 4, 5, 6};
        bmp = new byte[1078 + 4 * 2];
        assertEquals(0, api.convertRawToBMP(small, 3, 2, bmp));
        // Rows come bottom-up with one zero of padding each, so {4,5,6,0} is the second raw row
        // and {1,2,3,0} the first.
        assertArrayEquals(new byte[]{4, 5, 6, 0, 1, 2, 3, 0}, Arrays.copyOfRange(bmp, 1078, bmp.length));
        raw = new byte[6];
        assertEquals(0, api.convertBMPToRaw(bmp, 3, 2, raw));
        // Reading back drops the padding and restores top-down order.
        assertArrayEquals(small, raw);
    }
}
