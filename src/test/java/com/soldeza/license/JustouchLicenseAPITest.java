/*
 * Tests JustouchLicenseAPI under Robolectric. It checks where the licence file is placed and that
 * checkLicense refuses files without a valid licence. It also checks which errors licenseByAccount
 * and licenseByActivationCode return at each check before a server, and then from a local
 * LicenceServerStub. Any forced SDK_INT is restored after each test.
 */
package com.soldeza.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class JustouchLicenseAPITest {

    private final JustouchLicenseAPI api = new JustouchLicenseAPI();
    private final Application context = RuntimeEnvironment.getApplication();
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * Forces SDK_INT to 28; when permitted is true it also grants READ_PHONE_STATE and INTERNET.
     */
    private void onAndroidPie(boolean permitted) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        if (permitted) {
            Shadows.shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET);
        }
    }

    @Test
    public void licenseFileAtGivenPathOrUnderFilesDir() {
        File given = new File(context.getFilesDir(), "keys/licence.txt");
        assertEquals(given, api.getLicenseFile(context, given.getPath()));
        // The given path is returned unchanged and a file is created there, along with its missing
        // keys folder.
        assertTrue(given.isFile());

        File fallback = api.getLicenseFile(context, "");
        // An empty path falls back to .bak/licensekey.txt under the files directory, which is
        // created too.
        assertEquals(new File(context.getFilesDir(), ".bak/licensekey.txt"), fallback);
        assertTrue(fallback.isFile());
    }

    @Test
    public void checkLicenseRefusesMissingShortAndUnlicensedFiles() throws Exception {
        File licence = new File(context.getFilesDir(), "licence.txt");
        // A missing file, five bytes, and a longer but invalid text all give false.
        assertFalse(api.checkLicense(context, licence.getPath()));
        Files.write(licence.toPath(), "short".getBytes());
        assertFalse(api.checkLicense(context, licence.getPath()));
        Files.write(licence.toPath(), "a licence that the check refuses".getBytes());
        assertFalse(api.checkLicense(context, licence.getPath()));
    }

    @Test
    public void onlineLicenceNeedsAndroidBelowQPermissionsAndImei() {
        // At the runner's default SDK this gives ERR_ANDROID_Q. On P without permissions it gives
        // ERR_ANDROID_PERMISSION, and with them but no IMEI set it gives ERROR_LIC_ID.
        assertEquals(JustouchLicenseAPI.ERR_ANDROID_Q, api.licenseByAccount(context, null, "acme", "secret").code);
        onAndroidPie(false);
        assertEquals(JustouchLicenseAPI.ERR_ANDROID_PERMISSION, api.licenseByAccount(context, null, "acme", "secret").code);
        onAndroidPie(true);
        assertEquals(JustouchLicenseAPI.ERROR_LIC_ID, api.licenseByAccount(context, null, "acme", "secret").code);
    }

    @Test
    public void serverRefusalAndClientErrors() throws Exception {
        onAndroidPie(true);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // An IMEI and a serial get past the device ID step, so the calls below reach the account
        // and the server.
        Shadows.shadowOf(telephony).setImei("860000000000001");
        ShadowBuild.setSerial("SN0001");

        JustouchLicense.LicenceResult empty = api.licenseByAccount(context, null, "", "secret");
        // With no server running yet, an empty account gives ERROR_LIC_NET and a message asking
        // for the company account.
        assertEquals(JustouchLicenseAPI.ERROR_LIC_NET, empty.code);
        assertTrue(empty.errorMsg, empty.errorMsg.contains("请输入公司帐号"));

        // The server is closed when the block ends.
        try (LicenceServerStub server = new LicenceServerStub()) {
            JustouchLicense.LicenceResult byAccount = api.licenseByAccount(context, null, "acme", "secret");
            // Both refusals map to ERROR_LIC_SERVER_BASE. errorMsg must carry the account or code
            // that was sent and the number 2001 or 6003.
            assertEquals(JustouchLicenseAPI.ERROR_LIC_SERVER_BASE, byAccount.code);
            assertTrue(byAccount.errorMsg, byAccount.errorMsg.contains("acme") && byAccount.errorMsg.contains("2001"));

            JustouchLicense.LicenceResult byCode = api.licenseByActivationCode(context, null, "CODE-1234");
            assertEquals(JustouchLicenseAPI.ERROR_LIC_SERVER_BASE, byCode.code);
            assertTrue(byCode.errorMsg, byCode.errorMsg.contains("CODE-1234") && byCode.errorMsg.contains("6003"));
        }
    }
}
