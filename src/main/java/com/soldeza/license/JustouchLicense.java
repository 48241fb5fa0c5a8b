package com.soldeza.license;

import android.content.Context;

/**
 * Android License 接口
 */
public interface JustouchLicense {

    /**
     * 主要用来在启动页授权
     * @param context Context
     * @param filePath 启动页传入已存在的路径 ，非空
     * @return boolean , true 授权成功
     */
    boolean checkLicense(Context context, String filePath);

    /**
     * 根据账户密码授权
     * @param context Context
     * @param filePath 启动页传入filePath
     * @param account 授权账户
     * @param key  授权key
     * @return 授权结果
     */
    LicenceResult licenseByAccount(Context context, String filePath, String account, String key);

    /**
     * 根据激活码授权
     * @param context Context
     * @param filePath 启动页传入 filepath
     * @param activateCode 激活码
     * @return 激活结果
     */
    LicenceResult licenseByActivationCode(Context context, String filePath, String activateCode);

    /**
     * 证书激活结果
     */
   class LicenceResult{
       /**
        * Zero on success; otherwise one of the negative ERROR_ or ERR_ codes defined in
        * JustouchLicenseAPI.
        */
       public final int code;
       /**
        * Absolute path of the written license file; null on every error result.
        */
       public final String filePath;
       public final String account;
       public final String errorMsg;

       public LicenceResult(int code, String filePath, String account, String msg) {
           this.code = code;
           this.filePath = filePath;
           this.account = account;
           this.errorMsg = msg;
       }

       /**
        * Error results carry no path or account, so callers should read only code and errorMsg.
        */
       static LicenceResult error(int code, String error) {
           return new LicenceResult(code, null, null, error);
       }

   }



}
