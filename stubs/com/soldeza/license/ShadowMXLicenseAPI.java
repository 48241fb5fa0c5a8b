/*
 * Stand-in for libSoldezaLicenseApi, the native library behind MXLicenseAPI, which is not in the
 * project. A Robolectric shadow with only the calls that JustouchLicenseAPI makes. verify is the
 * licence check and stays in force: it refuses every licence.
 */
package com.soldeza.license;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@Implements(MXLicenseAPI.class)
public class ShadowMXLicenseAPI {

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load under the JVM
    }

    // a digest of the device's build values and ANDROID_ID
    @Implementation
    protected static String generateHardwareID(Context context, int algType) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String device = algType + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.BOARD + "|"
                + Build.FINGERPRINT + "|" + androidId;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(device.getBytes(StandardCharsets.UTF_8));
            return String.format("%064X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    @Implementation
    protected static int verify(Context context, int algType, String type, String licenseData) {
        // -1001: licence file invalid; the stand-in has no licence to accept
        return -1001;
    }
}
