/*
 * Stand-in for libsoldeza-fingerprint-isoansi-lib, the native library behind ISOANSI, which is not in
 * the project. A Robolectric shadow with only the calls that JustouchFingerAPI makes:
 * - templates, comparison, 1:N search and ISO 2011 to 2005 hand on to SourceAFIS;
 * - quality, NFIQ and finger area are plain measures of the grey-level spread of 16x16 blocks;
 * - WSQ and FIR are a plain container (width, height, dpi, type, deflated pixels), not real WSQ or FIR.
 * zzInit is the algorithm's licence check and always refuses.
 */
package com.soldeza.fingerprint;

import android.content.Context;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

@Implements(ISOANSI.class)
public class ShadowISOANSI {

    private static final int BLOCK = 16;
    // grey-level standard deviation from which a block holds ridges, and from which its contrast is full
    private static final double RIDGE_SPREAD = 20;
    private static final double FULL_SPREAD = 64;
    private static final int DB_TEMPLATE_SIZE = 1024;
    private static final int DB_SLOT_SIZE = DB_TEMPLATE_SIZE + 4;
    // SourceAFIS's usual threshold for a match
    private static final double MATCH_THRESHOLD = 40;
    private static final int DEFAULT_DPI = 500;

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load under the JVM
    }

    @Implementation
    protected static int zzInit(Context context, String licensePath) {
        // the licence check stays in force: no licence file passes the stand-in
        return -1001;
    }

    @Implementation
    protected static int zzEnd(Context context) {
        return 0;
    }

    @Implementation
    protected static String zzGetAlgVersion() {
        return "ISOANSI stand-in on SourceAFIS " + FingerprintCompatibility.version();
    }

    @Implementation
    protected static int zzFP_GetQualityScore(byte[] image, int imageWidth, int imageHeight) {
        int error = checkImage(image, imageWidth, imageHeight);
        return error != 0 ? error : measure(image, imageWidth, imageHeight)[0];
    }

    @Implementation
    protected static int zzFP_GetQualityNFIQScore(byte[] image, int imageWidth, int imageHeight) {
        int quality = zzFP_GetQualityScore(image, imageWidth, imageHeight);
        if (quality == -1 || quality == -2) {
            return quality;
        }
        return Math.min(5, 1 + Math.max(0, quality) / 20);
    }

    @Implementation
    protected static int CalcFingerArea(byte[] image, int width, int height) {
        int error = checkImage(image, width, height);
        return error != 0 ? error : measure(image, width, height)[1];
    }

    @Implementation
    protected static int zzGetTz_ANSI(byte[] image, int imageWidth, int imageHeight, byte[] templateBuffer, int bExtent) {
        return createTemplate(image, imageWidth, imageHeight, templateBuffer, TemplateFormat.ANSI_378_2004);
    }

    @Implementation
    protected static int zzGetTz_ISO(byte[] image, int imageWidth, int imageHeight, byte[] templateBuffer, int bExtent) {
        return createTemplate(image, imageWidth, imageHeight, templateBuffer, TemplateFormat.ISO_19794_2_2005);
    }

    @Implementation
    protected static int zzGetTz_ISO_V2011(byte[] image, int imageWidth, int imageHeight, byte[] templateBuffer, int bExtent) {
        return createTemplate(image, imageWidth, imageHeight, templateBuffer, TemplateFormat.ISO_19794_2_2011);
    }

    @Implementation
    protected static int zzMxTransISO_V2011TV2005(byte[] TZ2011, byte[] TZ2005) {
        FingerprintTemplate template = readTemplate(TZ2011, TemplateFormat.ISO_19794_2_2011);
        if (template == null) {
            return -1;
        }
        return copyRecord(FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005, template), TZ2005) ? 1 : -1;
    }

    @Implementation
    protected static int zzVerifyFingerPrintByScore_ANSI(byte[] aim, byte[] mod, int safeLevel) {
        return score(aim, mod, TemplateFormat.ANSI_378_2004);
    }

    @Implementation
    protected static int zzVerifyFingerPrintByScore_ISO(byte[] aim, byte[] mod, int safeLevel) {
        return score(aim, mod, TemplateFormat.ISO_19794_2_2005);
    }

    @Implementation
    protected static int zzVerifyFingerPrintByScore_ISO_V2011(byte[] aim, byte[] mod, int safeLevel) {
        return score(aim, mod, TemplateFormat.ISO_19794_2_2011);
    }

    @Implementation
    protected static int zzMXSearch_ANSI(byte[] arrayOfDbTemplates, int numberOfDbTemplates, byte[] templateToSearch) {
        return search(arrayOfDbTemplates, numberOfDbTemplates, templateToSearch, TemplateFormat.ANSI_378_2004);
    }

    @Implementation
    protected static int zzMXSearch_ISO(byte[] arrayOfDbTemplates, int numberOfDbTemplates, byte[] templateToSearch) {
        return search(arrayOfDbTemplates, numberOfDbTemplates, templateToSearch, TemplateFormat.ISO_19794_2_2005);
    }

    @Implementation
    protected static int zzMXSearch_ISO_V2011(byte[] arrayOfDbTemplates, int numberOfDbTemplates, byte[] templateToSearch) {
        return search(arrayOfDbTemplates, numberOfDbTemplates, templateToSearch, TemplateFormat.ISO_19794_2_2011);
    }

    @Implementation
    protected static int zzFP_Compress(int width, int height, int dpi, byte[] image, int compressRatio, byte[] dataCompressed, int[] dataLength, int compressType) {
        return pack(image, width, height, dpi, compressType, 0, Integer.MAX_VALUE, dataCompressed, dataLength);
    }

    @Implementation
    protected static int zzFP_CompressWSQ_Rize(int width, int height, int dpi, byte[] dataBuf, int MinSize, int MaxSize, byte[] compressedData, byte[] dataCompressed, int[] dataLength) {
        return pack(dataBuf, width, height, dpi, ISOANSI.TYPE_WSQ, MinSize, MaxSize, compressedData, dataLength);
    }

    @Implementation
    protected static int zzFP_Decompress(byte[] dataCompressed, byte[] dataBuf, int[] dpi, int[] width, int[] height, int compressType) {
        return unpack(dataCompressed, dataBuf, new byte[1], dpi, width, height);
    }

    @Implementation
    protected static int zzGetFIRbyRatio(byte[] rawBuf, int iWidth, int iHeight, int iCompressRatio, byte[] firBuffer, int iWQ, int[] firBufferSize) {
        return pack(rawBuf, iWidth, iHeight, DEFAULT_DPI, iWQ, 0, Integer.MAX_VALUE, firBuffer, firBufferSize);
    }

    @Implementation
    protected static int zzGetFIRbySize(byte[] rawBuf, int iWidth, int iHeight, int MinSize, int MaxSize, byte[] firBuffer, int iWQ, int[] firBufferSize) {
        return pack(rawBuf, iWidth, iHeight, DEFAULT_DPI, iWQ, MinSize, MaxSize, firBuffer, firBufferSize);
    }

    @Implementation
    protected static int zzDecompressFIR(byte[] firBuffer, byte[] rawBuffer, byte[] type, int[] dpi, int[] width, int[] height) {
        return unpack(firBuffer, rawBuffer, type, dpi, width, height);
    }

    // -1: no image, -2: smaller than the 192*192 that ISO needs, 0: usable
    private static int checkImage(byte[] image, int width, int height) {
        if (image == null || width <= 0 || height <= 0 || image.length < width * height) {
            return -1;
        }
        return width < 192 || height < 192 ? -2 : 0;
    }

    /**
     * @return {quality 0-100 from the contrast of the blocks that hold ridges, or -20 when none does;
     *          share of the blocks that hold ridges, 0-100}
     */
    private static int[] measure(byte[] image, int width, int height) {
        int blocks = 0;
        int ridgeBlocks = 0;
        double contrast = 0;
        for (int top = 0; top + BLOCK <= height; top += BLOCK) {
            for (int left = 0; left + BLOCK <= width; left += BLOCK) {
                double sum = 0;
                double squares = 0;
                for (int y = top; y < top + BLOCK; y++) {
                    for (int x = left; x < left + BLOCK; x++) {
                        int grey = image[y * width + x] & 0xFF;
                        sum += grey;
                        squares += grey * grey;
                    }
                }
                double mean = sum / (BLOCK * BLOCK);
                double spread = Math.sqrt(Math.max(0, squares / (BLOCK * BLOCK) - mean * mean));
                blocks++;
                if (spread >= RIDGE_SPREAD) {
                    ridgeBlocks++;
                    contrast += Math.min(spread, FULL_SPREAD) / FULL_SPREAD;
                }
            }
        }
        if (ridgeBlocks == 0) {
            return new int[]{-20, 0};
        }
        return new int[]{(int) Math.round(100 * contrast / ridgeBlocks), 100 * ridgeBlocks / blocks};
    }

    private static int createTemplate(byte[] image, int width, int height, byte[] templateBuffer, TemplateFormat format) {
        int quality = zzFP_GetQualityScore(image, width, height);
        if (quality < 0) {
            return quality;
        }
        try {
            FingerprintImage fingerprint = new FingerprintImage(width, height, Arrays.copyOf(image, width * height),
                    new FingerprintImageOptions().dpi(DEFAULT_DPI));
            byte[] record = FingerprintCompatibility.exportTemplates(format, new FingerprintTemplate(fingerprint));
            return copyRecord(record, templateBuffer) ? 1 : -999;
        } catch (RuntimeException e) {
            return -99;
        }
    }

    private static boolean copyRecord(byte[] record, byte[] buffer) {
        if (buffer == null || buffer.length < record.length) {
            return false;
        }
        System.arraycopy(record, 0, buffer, 0, record.length);
        return true;
    }

    // the template in the given format, or null for anything else (zeroed, foreign, another format)
    private static FingerprintTemplate readTemplate(byte[] record, TemplateFormat format) {
        try {
            return TemplateFormat.identify(record) == format ? FingerprintCompatibility.importTemplate(record) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int score(byte[] aim, byte[] mod, TemplateFormat format) {
        FingerprintTemplate probe = readTemplate(aim, format);
        FingerprintTemplate candidate = readTemplate(mod, format);
        if (probe == null || candidate == null) {
            return -1;
        }
        return (int) Math.min(100, Math.round(new FingerprintMatcher(probe).match(candidate)));
    }

    // index+1 of the best (first among equals) match at or above the threshold, -1 for none, -4 for a bad probe or database
    private static int search(byte[] db, int count, byte[] templateToSearch, TemplateFormat format) {
        FingerprintTemplate probe = readTemplate(templateToSearch, format);
        if (probe == null || db == null || count < 0 || db.length < (long) count * DB_SLOT_SIZE) {
            return -4;
        }
        FingerprintMatcher matcher = new FingerprintMatcher(probe);
        int found = -1;
        double best = 0;
        for (int i = 0; i < count; i++) {
            byte[] slot = Arrays.copyOfRange(db, i * DB_SLOT_SIZE, i * DB_SLOT_SIZE + DB_TEMPLATE_SIZE);
            FingerprintTemplate candidate = readTemplate(slot, format);
            double score = candidate == null ? 0 : matcher.match(candidate);
            if (score >= MATCH_THRESHOLD && score > best) {
                best = score;
                found = i + 1;
            }
        }
        return found;
    }

    // 1: packed, -1: the output buffer or the size bounds can't hold it, -2: bad image or arrays
    private static int pack(byte[] image, int width, int height, int dpi, int type, int minSize, int maxSize, byte[] out, int[] outLength) {
        if (image == null || width <= 0 || height <= 0 || image.length < width * height || outLength == null) {
            return -2;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream header = new DataOutputStream(bytes);
             DeflaterOutputStream pixels = new DeflaterOutputStream(bytes)) {
            header.writeInt(width);
            header.writeInt(height);
            header.writeInt(dpi);
            header.writeByte(type);
            pixels.write(image, 0, width * height);
        } catch (IOException e) {
            return -2;
        }
        byte[] record = bytes.toByteArray();
        if (record.length < minSize || record.length > maxSize || !copyRecord(record, out)) {
            return -1;
        }
        outLength[0] = record.length;
        return 1;
    }

    // 1: restored, -1: not a record of pack, or the arrays can't hold what it restores
    private static int unpack(byte[] record, byte[] image, byte[] type, int[] dpi, int[] width, int[] height) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(record))) {
            int recordWidth = in.readInt();
            int recordHeight = in.readInt();
            int recordDpi = in.readInt();
            byte recordType = in.readByte();
            if (recordWidth <= 0 || recordHeight <= 0 || image.length < (long) recordWidth * recordHeight) {
                return -1;
            }
            new DataInputStream(new InflaterInputStream(in)).readFully(image, 0, recordWidth * recordHeight);
            width[0] = recordWidth;
            height[0] = recordHeight;
            dpi[0] = recordDpi;
            type[0] = recordType;
            return 1;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }
}
