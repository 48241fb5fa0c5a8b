/*
 * Obtains a device license from a remote server, then stores it on local storage and checks it.
 * doLicense gathers the hardware ID from MXLicenseAPI, the IMEI, the serial number and build
 * strings, and hands them to AuthorClient. AuthorClient frames them with PacketUtils as
 * length-prefixed fields, sends them over a TCP socket and reads back one line of JSON. The
 * license text in the reply's data field is written to the file chosen by getLicenseFile, and
 * checkLicense later reads it back and passes it to the native verifier. Failures come back as
 * LicenceResult objects carrying the negative codes declared here rather than as exceptions.
 */
package com.soldeza.license;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.soldeza.common.LogUtils;
import com.soldeza.justouch.lib.BuildConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class JustouchLicenseAPI implements JustouchLicense{

    private static final String TAG = "JustouchLicenceAPI";

    // 错误码表
    public static final int ERROR_LIC_ID = -1000;
    public static final int ERROR_LIC_FAIL = -1001;
    public static final int ERROR_LIC_STORAGE = -1002;
    public static final int ERROR_LIC_NET = -1003;
    @Deprecated
    public static final int ERROR_LIC_STORAGE_WRITE = -1004;
    @Deprecated
    public static final int ERROR_LIC_SERVER = -1005;
    /**
     * Returned for any SDK level above P, before any permission is checked.
     */
    public static final int ERR_ANDROID_Q = -1006;
    public static final int ERR_ANDROID_PERMISSION = -1007;
    /**
     * Every server-side rejection returns this constant unchanged; the server's own code appears
     * only in the message text.
     */
    public static final int ERROR_LIC_SERVER_BASE = -1100;

    /**
     * Succeeds only when the license file resolves, or can be created, and holds at least 10
     * bytes, and the native verifier returns 0 for the text read from filePath under the finger
     * module name; any other verifier code yields false.
     */
    @Override
    public boolean checkLicense(Context context, String filePath) {
        File licFile = getLicenseFile(context, filePath);
        if (licFile != null && licFile.length() >= 10) {
            // The bytes are decoded with the platform default charset; on a read error readFile
            // returns an empty array, so the verifier then receives an empty string.
            byte[] data = readFile(new File(filePath));
            int verifyResult = MXLicenseAPI.verify(context, MXLicenseAPI.LICENSE_FINGER, new String(data));
            return verifyResult == 0;
        }
        return false;
    }

    @Override
    public LicenceResult licenseByAccount(Context context, String filePath, String account, String key) {
        // 2001 is the function type written into the packet header for account login; account and
        // key become the second and third packet fields.
        return doLicense(context, filePath, 2001, account, key);
    }

    @Override
    public LicenceResult licenseByActivationCode(Context context, String filePath, String activeKey) {
        // 6003 selects activation-code mode: the code travels in the account field and a fixed key
        // string fills the key field; on success the returned account is taken from the server's
        // clientaccount field.
        return doLicense(context, filePath, 6003, activeKey, "justouch");
    }

    /**
     * The checks run in a fixed order (SDK level, permissions, identifier reads) so each rejection
     * returns before any network work. Code 0 with the file's absolute path is returned only after
     * a 200 reply with usable data and a successful file write. The call blocks on network I/O.
     */
    private LicenceResult doLicense(Context context, String filePath, int functionType, String account, String key) {
        //android Q不可读IMEI/SN
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return LicenceResult.error(ERR_ANDROID_Q, "Does not support android Q");
        }
        // On M and later, both READ_PHONE_STATE and INTERNET must be granted; below M the runtime
        // checks are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int phoneStatePermission = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            int netPermission = context.checkSelfPermission(Manifest.permission.INTERNET);
            if (phoneStatePermission != PackageManager.PERMISSION_GRANTED || netPermission != PackageManager.PERMISSION_GRANTED) {
                return LicenceResult.error(ERR_ANDROID_PERMISSION, "No permission : Manifest.permission.READ_PHONE_STATE");
            }
        }

        String hardwareId = MXLicenseAPI.generateHardwareID(context);
        String deviceInfo = Build.MANUFACTURER + "-" + Build.PRODUCT;
        String imeiNumber = getImei(context);
        String snNumber = getSN(context);
        String systemVersionNumber = Build.DISPLAY;
        String versionCode = BuildConfig.VERSION_NAME;

        // getImei and getSN return null without READ_PHONE_STATE, so a null or empty value from
        // any of the three identifiers stops here with ERROR_LIC_ID.
        if (TextUtils.isEmpty(hardwareId) || TextUtils.isEmpty(imeiNumber)|| TextUtils.isEmpty(snNumber)) {
            return LicenceResult.error(ERROR_LIC_ID, "Can't read imei or sn");
        }
        LogUtils.d(TAG, "doLic 0 : " + imeiNumber);
        LogUtils.d(TAG, "doLic 1 : " + hardwareId);

        // faceAuthor requires this string to equal the device's date at send time, so a call that
        // crosses midnight between here and the send is rejected there.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String date = sdf.format(System.currentTimeMillis());


        // A new client is built per call; the host comes from a system property read once when
        // LicenceConfig is loaded.
        AuthorClient client = new AuthorClient(LicenceConfig.SERVER_IP,
                LicenceConfig.SERVER_PORT,
                LicenceConfig.TIME_OUT);

        try {
            // Arguments are positional: hardwareId lands in the parameter named deviceInfo and the
            // manufacturer-product string lands in deviceType, and the packet fields follow that
            // order.
            String result = client.author(functionType,
                    date,
                    account,
                    key,
                    hardwareId,
                    deviceInfo,
                    imeiNumber,
                    snNumber,
                    systemVersionNumber,
                    versionCode);
            LogUtils.d(TAG, "doLic 2 : \n" + result);
            // The reply is one JSON line; a missing code, message or data key makes the getter
            // throw, which the catch below reports as ERROR_LIC_NET.
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt("code");
            if (code != 200) {
                String message = jsonObject.getString("message");
                LogUtils.i(TAG, "doLic 3 : " + message);
                return LicenceResult.error(ERROR_LIC_SERVER_BASE, String.format("Error code : %s , msg : %s", code, message));
            }

            String licStr = jsonObject.getString("data");
            // Data shorter than 10 characters, or beginning with err in any letter case, is
            // treated as an error text rather than a license, in line with the 10-byte minimum
            // checkLicense requires.
            if (licStr == null || licStr.length() < 10 || licStr.toLowerCase().startsWith("err") || licStr.startsWith("EEROR:")) {
                LogUtils.i(TAG, "doLic 4 : " + licStr);
                return LicenceResult.error(ERROR_LIC_SERVER_BASE, "Can't get license file");
            }
            File licFile = getLicenseFile(context, filePath);
            // Writing goes ahead only when the resolved file is absent or writable; otherwise the
            // storage error is returned and the file is left untouched.
            if (licFile != null && (!licFile.exists() || licFile.canWrite())) {
                boolean success = writeFile(licFile, licStr);
                if (success) {
                    if(functionType == 6003){
                        // 激活码授权时使用服务器返回的账户
                        account = jsonObject.getString("clientaccount");
                    }
                    return new LicenceResult(0, licFile.getAbsolutePath(), account, null);
                } else {
                    LogUtils.i(TAG, "doLic 5 : " + licFile.getAbsolutePath());
                    return LicenceResult.error(ERROR_LIC_STORAGE, "No file read and write permissions");
                }
            } else {
                return LicenceResult.error(ERROR_LIC_STORAGE, "No file read and write permissions");
            }
        } catch (Exception e) {
            // Any exception here (socket, reply timeout, JSON or I/O) is mapped to ERROR_LIC_NET,
            // with its toString as the message.
            e.printStackTrace();
            LogUtils.e(TAG, "doLic: ", e);
            return LicenceResult.error(ERROR_LIC_NET, "Error : " + e.toString());
        }

    }

    /**
     * Resolves the license file, creating it empty when needed, and returns null when a needed
     * directory or the file cannot be created. A non-empty filePath is used as given. Otherwise
     * the file is licensekey.txt inside a .bak directory under the app's files directory, or under
     * external storage when context is null.
     */
    public File getLicenseFile(Context context, String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            // Creation is attempted only for a missing path; an existing path is returned as it
            // is.
            if(!file.exists()){
                try {
                    File parentFile = file.getParentFile();
                    // A bare file name has no parent directory to create, so null is returned.
                    if(parentFile == null){
                        return null;
                    }

                    if(!parentFile.exists()){
                        boolean mkdirs = parentFile.mkdirs();
                        if(!mkdirs){
                            return null;
                        }
                    }
                    boolean newFile = file.createNewFile();
                    if(!newFile){
                        return null;
                    }
                    // Read and write permission are opened to all users, not only the owner; a
                    // refusal is only logged and the file is still returned.
                    try{
                        //赋予读写权限
                        boolean setReadable = file.setReadable(true, false);
                        boolean setWritable = file.setWritable(true, false);
                        if(!setReadable){
                            LogUtils.w(TAG,"setReadable failed,filePath:[%s]",file.getAbsolutePath());
                        }
                        if(!setWritable){
                            LogUtils.w(TAG,"setWritable failed,filePath:[%s]",file.getAbsolutePath());
                        }
                    }catch (Exception e){
                        LogUtils.e(TAG,"Set file read permission error ",file.getAbsolutePath());
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    LogUtils.e(TAG,"create file / mkdir failed ,filePath:[%s]",file.getAbsolutePath());
                    e.printStackTrace();
                    return null;
                }
            }
            return new File(filePath);
        }


        File rootDir;
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        // Because ROOT_DIR_EXTERNAL is false, external storage is used only when context is null.
        if (context != null && !LicenceConfig.ROOT_DIR_EXTERNAL) {
            rootDir = context.getFilesDir();
        } else {
            rootDir = externalStorageDirectory;
        }

        File licFileDir = new File(rootDir, LicenceConfig.LIC_FILE_DIR);
        // mkdirs runs only when the directory is missing, and a failure there returns null.
        if (!licFileDir.exists() && !licFileDir.mkdirs()) {
            return null;
        }
        File licFile = new File(licFileDir, LicenceConfig.LIC_FILE_NAME);
        // A missing file is created empty; if creation fails or throws, null is returned instead
        // of a path that does not exist.
        if (!licFile.exists()) {
            try {
                if (licFile.createNewFile()) {
                    return licFile;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        return licFile;
    }

    @SuppressLint("HardwareIds")
    private String getImei(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int phoneStatePermission = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return "Not Support Android Q";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            assert telephonyManager != null;
            return telephonyManager.getImei();
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            assert telephonyManager != null;
            return telephonyManager.getDeviceId();
        }
    }

    @SuppressLint("HardwareIds")
    private String getSN(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int phoneStatePermission = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Build.getSerial();
        } else {
            return Build.SERIAL;
        }
    }

    /**
     * TIME_OUT is in milliseconds and serves both as the socket read timeout and as the wait for
     * the worker thread in author.
     */
    static class LicenceConfig {
        public static final boolean ROOT_DIR_EXTERNAL = false;
        public static final String LIC_FILE_NAME = "licensekey.txt";
        public static final String LIC_FILE_DIR = ".bak";
        /**
         * The server host can be overridden through the justouch.license.server system property,
         * which is read once at class load.
         */
        public static final String SERVER_IP = System.getProperty("justouch.license.server", "203.0.113.10");
        public static final int SERVER_PORT = 1902;
        public static final int TIME_OUT = 8000;
    }


    /**
     * Sends one request per call over a fresh socket and returns the first line of the reply.
     */
    static class AuthorClient {
        static final int TYPE_AUTHOR = 1;
        static final int FUN_AUTHOR = 1001;
        private String host;
        private Integer post;
        private Integer timeOut;

        public AuthorClient(String host, Integer post, Integer timeOut) {
            this.host = host;
            this.post = post;
            this.timeOut = timeOut;
        }

        /**
         * Android forbids networking on the main thread, so a call made there runs the request on
         * a new thread and waits at most timeOut ms; other threads run it inline. A non-null reply
         * is returned, otherwise an Exception with the captured message. If the wait ends before
         * the worker finishes, both slots are still null and the exception carries no message.
         */
        public String author(final int iAlgType,
                             final String currentDate,
                             final String account,
                             final String authorKey,
                             final String deviceInfo,
                             final String deviceType,
                             final String IMEINumber,
                             final String SNNumber,
                             final String systemVersion,
                             final String softwareVersion) throws Exception {
            // Slot 0 holds the reply and slot 1 the error message; this final array is how the
            // worker thread hands back its outcome.
            final String[] resultOrErr = new String[]{null, null};
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            resultOrErr[0] = faceAuthor(iAlgType,
                                    currentDate,
                                    account,
                                    authorKey,
                                    deviceInfo,
                                    deviceType,
                                    IMEINumber,
                                    SNNumber,
                                    systemVersion,
                                    softwareVersion);
                        } catch (Exception e) {
                            resultOrErr[1] = e.getMessage();
                        }
                    }
                });
                thread.start();
                thread.join(timeOut);
            } else {
                try {
                    resultOrErr[0] = faceAuthor(iAlgType,
                            currentDate,
                            account,
                            authorKey,
                            deviceInfo,
                            deviceType,
                            IMEINumber,
                            SNNumber,
                            systemVersion,
                            softwareVersion);
                } catch (Exception e) {
                    resultOrErr[1] = e.getMessage();
                }
            }
            if (resultOrErr[0] != null) {
                return resultOrErr[0];
            } else {
                throw new Exception(resultOrErr[1]);
            }
        }

        /**
         * Validates the inputs, opens the socket, writes the packet and reads one reply line, then
         * closes the streams and the socket. Empty strings are rejected for host, account, key and
         * hardware ID; null values are not caught here and fail later, when their bytes are taken.
         */
        public String faceAuthor(int iAlgType, String currentDate, String account, String authorKey, String deviceInfo, String deviceType, String IMEINumber, String SNNumber, String systemVersion, String softwareVersion) throws Exception {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

            if ("".equals(host)) {
                throw new Exception("请先配置地址");
            }
            if ("".equals(post)) {
                throw new Exception("请先配置端口");
            }
            if (!isValidDate(currentDate)) {
                throw new Exception("请输入日期的正确格式:yyyymmdd");
            }

            // Both dates are compared as integers, so the request must carry the device's current
            // day in yyyyMMdd form.
            if (Integer.parseInt(sdf.format(new Date())) != Integer.parseInt(currentDate)) {
                throw new Exception("必须为当前时间");
            }
            if ("".equals(account)) {
                throw new Exception("请输入公司帐号");
            }
            if ("".equals(authorKey)) {
                throw new Exception("请输入授权密钥");
            }
            if ("".equals(deviceInfo)) {
                throw new Exception("请输入硬件信息");
            }
            // setSoTimeout bounds each read of the reply; connect is called without a timeout
            // argument of its own.
            InetSocketAddress addr = new InetSocketAddress(host, post);
            Socket socket = new Socket();
            try {
                socket.setSoTimeout(timeOut);
                socket.connect(addr);
            } catch (SocketException e) {
                // A socket failure during setup becomes a plain Net Err exception, which doLicense
                // reports as ERROR_LIC_NET.
                e.printStackTrace();
                throw new Exception("Net Err");
            }
            OutputStream out;
            out = socket.getOutputStream();

            // The body is a sequence of length-prefixed fields. Date, account, key and hardware ID
            // are always present; device type, IMEI, SN, system version and software version
            // follow only when non-empty, so a missing optional field shifts the later ones
            // forward.
            byte[] accountbody = PacketUtils.byteMerger(PacketUtils.makeField(currentDate.getBytes("utf-8")), PacketUtils.makeField(account.getBytes("utf-8")));
            byte[] passwordbody = PacketUtils.byteMerger(accountbody, PacketUtils.makeField(authorKey.getBytes("utf-8")));
            byte[] body = PacketUtils.byteMerger(passwordbody,
                    PacketUtils.makeField(deviceInfo.getBytes("utf-8")));
            if (!TextUtils.isEmpty(deviceType)) {
                body = PacketUtils.byteMerger(body,
                        PacketUtils.makeField(deviceType.getBytes("utf-8")));
            }
            if (!TextUtils.isEmpty(IMEINumber)) {
                body = PacketUtils.byteMerger(body,
                        PacketUtils.makeField(IMEINumber.getBytes("utf-8")));
            }
            if (!TextUtils.isEmpty(SNNumber)) {
                body = PacketUtils.byteMerger(body,
                        PacketUtils.makeField(SNNumber.getBytes("utf-8")));
            }
            if (!TextUtils.isEmpty(systemVersion)) {
                body = PacketUtils.byteMerger(body,
                        PacketUtils.makeField(systemVersion.getBytes("utf-8")));
            }
            if (!TextUtils.isEmpty(softwareVersion)) {
                body = PacketUtils.byteMerger(body,
                        PacketUtils.makeField(softwareVersion.getBytes("utf-8")));
            }

            // The two-argument makePacket puts iAlgType into the function slot of an 8-byte
            // header.
            byte[] data = PacketUtils.makePacket(body, iAlgType);
            out.write(data);
            InputStream in = socket.getInputStream();
            InputStreamReader isr = new InputStreamReader(in, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            // Only the first line is read; if the stream closes before any data arrives, readLine
            // gives null and author turns that into an exception.
            String info = br.readLine();
            br.close();
            isr.close();
            in.close();
            out.close();
            socket.close();
            return info;
        }

        /**
         * Parses the text and formats it back, accepting only strings that round-trip unchanged. A
         * lenient parse would roll month 13 into the next year, so the reformatted text differs
         * and the string is rejected. A null or non-numeric string throws and yields false.
         */
        private boolean isValidDate(String str) {
            // 指定日期格式为四位年/两位月份/两位日期，注意yyyy/MM/dd区分大小写；
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            try {
                Date date = formatter.parse(str);
                return str.equals(formatter.format(date));
            } catch (Exception e) {
                return false;
            }
        }
    }


    /**
     * Builds the wire format: every integer is 4 bytes, most significant byte first, and every
     * value is prefixed with its byte length.
     */
    public static class PacketUtils {
        /**
         * The header holds total length, BIOType and fun in 12 bytes, and its length field counts
         * the header plus the body.
         */
        public static byte[] makeHeader(byte[] body, int BIOType, int fun) {
            byte[] bdatabuflen = int2bytes(body.length + 12);
            byte[] bfun = int2bytes(fun);
            byte[] bioType = int2bytes(BIOType);
            byte[] btss = PacketUtils.byteMerger(bdatabuflen, bioType);
            byte[] header = PacketUtils.byteMerger(btss, bfun);
            return header;
        }

        /**
         * This header holds only length and fun, 8 bytes, yet its length field still adds 12 to
         * the body length, as the three-argument form does.
         */
        public static byte[] makeHeader(byte[] body, int fun) {
            byte[] bdatabuflen = int2bytes(body.length + 12);
            byte[] bfun = int2bytes(fun);
            byte[] header = PacketUtils.byteMerger(bdatabuflen, bfun);
            return header;
        }

        /**
         * Example: 300 gives 00 00 01 2C; negative numbers keep their two's-complement bits.
         */
        public static byte[] int2bytes(int num) {
            byte[] byteNum = new byte[4];
            byteNum[0] = (byte) ((num >>> 24) & 0xFF);
            byteNum[1] = (byte) ((num >>> 16) & 0xFF);
            byteNum[2] = (byte) ((num >>> 8) & 0xFF);
            byteNum[3] = (byte) ((num >>> 0) & 0xFF);
            return byteNum;
        }

        /**
         * Allocates a new array on each call, so a body built from many fields copies the earlier
         * bytes again at every step.
         */
        public static byte[] byteMerger(byte[] bt1, byte[] bt2) {
            byte[] bt3 = new byte[bt1.length + bt2.length];
            System.arraycopy(bt1, 0, bt3, 0, bt1.length);
            System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
            return bt3;
        }

        /**
         * For the three bytes of abc this yields 00 00 00 03 61 62 63.
         */
        public static byte[] makeField(byte[] value) {
            return PacketUtils.byteMerger(PacketUtils.int2bytes(value.length), value);
        }

        public static byte[] makePacket(byte[] body, int BIOType, int fun) {
            byte[] header = PacketUtils.makeHeader(body, BIOType, fun);
            byte[] data = PacketUtils.byteMerger(header, body);
            return data;
        }

        public static byte[] makePacket(byte[] body, int fun) {
            byte[] header = PacketUtils.makeHeader(body, fun);
            byte[] data = PacketUtils.byteMerger(header, body);
            return data;
        }

    }


    /**
     * Replaces any earlier content instead of appending, using the platform default charset; any
     * exception returns false, which doLicense reports as ERROR_LIC_STORAGE.
     */
    private boolean writeFile(File file, String content) {
        try (final FileWriter fw = new FileWriter(file, false);
             final BufferedWriter bw = new BufferedWriter(fw);) {
            bw.write(content);
            bw.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sizes the buffer by available() and makes a single read, trimming the array if fewer bytes
     * arrive; any exception returns an empty array.
     */
    private byte[] readFile(File file) {
        try (final FileInputStream fis = new FileInputStream(file)) {
            int available = fis.available();
            byte[] data = new byte[available];
            int len = fis.read(data, 0, data.length);
            return len == available ? data : Arrays.copyOf(data, len);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new byte[0];
    }


}
