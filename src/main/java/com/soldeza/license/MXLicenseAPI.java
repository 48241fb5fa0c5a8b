package com.soldeza.license;

import android.content.Context;

import androidx.annotation.WorkerThread;

/**
 * 授权SDK
 */
public class MXLicenseAPI {

    /**
     *  algorithms for finger license verify
     */
    public static final String LICENSE_FINGER = "mxFingerAPI";
    /**
     * These strings are passed as verify's type; checkLicense uses only LICENSE_FINGER.
     */
    public static final String LICENSE_FINGER_N = "mxFingerSearchAPI";

    public static final String LICENSE_FACE = "mxFaceAPI";
    public static final String LICENSE_FACE_N = "mxFaceSearchAPI";

    static {
        // Runs once at class initialization, and every native method below depends on it. If
        // loading fails, that first access throws UnsatisfiedLinkError and later accesses throw
        // NoClassDefFoundError.
        System.loadLibrary("SoldezaLicenseApi");
    }


    /**
     * 获取机器的机器码
     *
     * @param context 上下文
     * @return 机器码
     */
    public static String generateHardwareID(Context context) {
        // Uses mode 0 from the table below, which binds the ID to this device; doLicense sends
        // this value to the server.
        return generateHardwareID(context, 0);
    }

    /**
     * 获取机器的机器码
     *
     * @param context 上下文
     * @param algType type值是软件编号 (参照表1软件编号)
     *                ———表1软件编号——
     *                0 : 普通模式, 硬件层特征码 + Android设备号 + IMEI/MEID, 绑定该机
     *                1 : Android设备号, 不加盐可绑定多台设备
     *                2 : 金缕衣加密狗id, 绑定该设备
     *                3 : keybox特征(基于 aosp的 /system/keystore/keybox.xml 文件生成), 可能会被开发者选项 模拟物理网络影响
     *                4 : 使用定制密钥生成机器码, 绑定该设备
     *                ——————————
     * @return 生成的机器id
     */
    public static native String generateHardwareID(Context context, int algType);

    public static native String generateHardwareID(Context context, String dynamicHardware, String dynamicHardwareSalt);

    /**
     * 获取机器的AndroidId
     *
     * @param context 上下文
     * @return androidId
     */
    public static native String getAndroidId(Context context);


    /**
     * 获取机器的AdId
     *
     * @param context 上下文
     * @return adid
     */
    @WorkerThread
    public static native String getAdid(Context context);

    /**
     * get ID type for machine building id
     * 0: hardware id
     * 1: android id
     *
     * @param context the context
     * @return id type
     */
    public static native int getIdType(Context context);


    /**
     * 授权 授权文件路径, type值是授权模块
     *
     * @param type          授权模块名称
     * @param licenseData   本地授权数据
     *
     * @return 错误码 0?相等授权 <br>
     *         -1001： 授权文件不合法 <br>
     *         -1002： 授权软件编号非法 <br>
     *         -1003： 参数错误 <br>
     *         -1004： 内存错误 <br>
     *         -1005： 授权文件过期 <br>
     *         -1006： 环境异常 <br>
     *         -1007: 机器环境异常
     */
    public static int verify(Context context, String type, String licenseData) {
        // Delegates with algType 0, the same value generateHardwareID(Context) passes.
        return verify(context, 0,
                type, licenseData);
    }

    /**
     * 授权 授权文件路径, type值是授权模块
     *
     * @param type 授权模块名称
     * @param licenseData 本地授权数据
     * @return 错误码 0?相等授权
     * -1001： 授权文件不合法
     * -1002： 授权软件编号非法
     * -1003： 参数错误
     * -1004： 内存错误
     * -1005： 授权文件过期
     * -1006： 环境异常
     * -1007: 机器环境异常
     */
    public static native int verify(Context context,
                                    int algType,
                                    String type,
                                    String licenseData);

    /**
     *  授权 授权文件路径, type值是授权模块
     * @param id id
     * @param type 授权模块名称
     * @param account 公司帐号
     * @param licenseData 本地授权数据
     * @return 错误码 0?相等授权
     * -1001： 授权文件不合法
     * -1002： 授权软件编号非法
     * -1003： 参数错误
     * -1004： 内存错误
     * -1005： 授权文件过期
     * -1006： 环境异常
     * -1007: 机器环境异常
     */
    public static native int verifyID(String id,
                                      String type,
                                      String account,
                                      String licenseData);

    /**
     * alert the package info for caller context
     * @param context context for verify
     * @return true if match or false if
     */
    public static native boolean isSoldezaApp(Context context);


    /**
     * get apk sign for build verify ID
     * @param context context for caller
     * @return sign string
     *
     */
    public static native String getApkSign(Context context);

}
