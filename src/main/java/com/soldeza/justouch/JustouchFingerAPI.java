package com.soldeza.justouch;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.soldeza.common.LogUtils;
import com.soldeza.fingerprint.ISOANSI;

import java.io.File;
import java.util.Arrays;

/**
 * 实现 {@link JustouchFinger} 接口，封装了指纹算法，可直接使用
 */
public class JustouchFingerAPI implements JustouchFinger {

    private static final String TAG = "JustouchFingerAPI";

    /**
     * Reported as the length in extended mode, and used as the size of the ISO 2011 to 2005
     * scratch buffer.
     */
    private static final int MAX_TEMPLATE_SIZE = 1024;
    /**
     * Passed to every score comparison. The native docs list 3 as the recommended, stricter level.
     */
    private static final int DEFAULT_SAFE_LEVEL = 3;

    //ISO2005 模板中特征点数所在下标
    private static final int ISO2005_MINUTIAE_INDEX = 27;
    //ISO2011 模板转为ISO2005后特征点数所在下标
    private static final int ISO2011_MINUTIAE_INDEX = 27;
    //ANSI378 模板中特征点数所在下标
    private static final int ANSI378_MINUTIAE_INDEX = 29;

    /**
     * What this SDK returns on success.
     */
    private static final int SDK_SUCCESS = 0;

    /**
     * What the template, search, FIR and WSQ native calls return on success.
     */
    private static final int ALG_SUCCESS = 1;

    /**
     * 算法返回码错误的起始值，错误码由算法返回码在此基础上偏移得到
     */
    public static final int ERROR_ALG_MIN = -2000;
    /**
     * 算法返回码错误的下限，转换后的错误码不会小于此值
     */
    public static final int ERROR_ALG_MAX = -2999;
    /**
     * 模板提取点不达标
     */
    public static final int ERROR_ALG_MINUTIAE = -3001;

    /**
     * 算法授权
     *
     * @param context       android.content.Context
     * @param licensePath   授权文件路径
     * @return              返回授权状态码
     */
    @Override
    public int init(Context context, String licensePath) {
        // A null licensePath throws NullPointerException here, before any other check.
        File file = new File(licensePath);
        if (!file.canRead()) {
            return -1002;
        }
        // Android M to P need READ_PHONE_STATE at runtime. Q and later are refused with -1006
        // before the permission is checked. Below M the permission check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return -1006;
            }
            int r = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (r != PackageManager.PERMISSION_GRANTED) {
                return -1007;
            }
        }
        // zzInit's 0 is treated as success. Any other code is shifted into -2999..-2000.
        int result = ISOANSI.zzInit(context, licensePath);
        return trsErrCode(result, 0);
    }

    /**
     * 算法去授权
     *
     * @return              返回去授权状态码
     */
    @Override
    public int free() {
        // zzEnd receives no Context, and a 0 result counts as success.
        int result = ISOANSI.zzEnd(null);
        return trsErrCode(result, 0);
    }

    /**
     * @return 返回当前算法版本号
     */
    @Override
    public String getFpAlgVersion() {
        return ISOANSI.zzGetAlgVersion();
    }

    /**
     * 获得图像质量分
     *
     * @param image         RAW图像数据
     * @param imageWidth    图像宽
     * @param imageHeight   图像高
     * @return  0-100       正常返回质量分
     *          其余为算法错误码(-2999~-2000)
     */
    @Override
    public int getImageQuality(byte[] image, int imageWidth, int imageHeight) {
        // Throws, rather than returning a code, when the image is null or shorter than
        // width*height.
        checkRawImage(image, imageWidth, imageHeight);

        // Only 0..100 is a score. For example, -20 (no finger detected) becomes -2020.
        int r = ISOANSI.zzFP_GetQualityScore(image, imageWidth, imageHeight);
        //[0, 100] 为质量分
        if (r >= 0 && r <= 100) {
            return r;
        } else {
            //其余转换为 [-2999, -2000] 的错误码
            return trsErrCode(r, 0);
        }
    }

    /**
     * 返回数据质量评价参数，基于NFIQ标准。
     * @param rawImage     RAW图像数据
     * @param imageWidth    图像宽
     * @param imageHeight   图像高
     * @return             质量评价参数(1~5,数字越低质量越差)
     */
    @Override
    public int getNFIQ(byte[] rawImage, int imageWidth, int imageHeight) {
        int r = ISOANSI.zzFP_GetQualityNFIQScore(rawImage,imageWidth, imageHeight);
        // Only 1..5 is a score. A native 0 also returns 0, because 0 is the successCode passed in.
        // For example, -1 becomes -2001 and 6 becomes -2006.
        if (r >= 1 && r <= 5) {
            return r;
        } else {
            return trsErrCode(r, 0);
        }
    }

    /**
     * 返回指纹特征面积百分比。
     * @param rawImage     raw图像
     * @param imageWidth    图像的宽度
     * @param imageHeight    图像的高度
     * @return             百分比(0~100)，或错误代码
     */
    @Override
    public int getFingerprintArea(byte[] rawImage, int imageWidth, int imageHeight) {
        // 0..100 is the area percentage. For example, -1 becomes -2001 and 101 becomes -2101.
        int r = ISOANSI.CalcFingerArea(rawImage, imageWidth, imageHeight);
        if (r >= 0 && r <= 100) {
            return r;
        } else {
            return trsErrCode(r, 0);
        }
    }

    /**
     * 图像生成ANSI模板
     *
     * @param image         灰度图像数据
     * @param imageWidth    图像宽
     * @param imageHeight   图像高
     * @param template      缓存buffer，输出模板
     * @param saveExtent    是否返回附加信息，质量分、分辨率等
     * @param templateLength 模板长度，传递一个长度为1的数组，只用第一个
     * @return              0:成功，-3001:特征点不足，其余为算法错误码
     */
    @Override
    public int createTemplateANSI(byte[] image, int imageWidth, int imageHeight, byte[] template, boolean saveExtent, int[] templateLength) {
        //不限制最少特征点数
        return createTemplateANSI(image, imageWidth, imageHeight, 0, template, saveExtent, templateLength);
    }

    /**
     * 图像生成ANSI模板
     *
     * @param image             灰度图像数据
     * @param imageWidth        图像宽
     * @param imageHeight       图像高
     * @param minMinutiaeCount  模板最小采集点个数
     * @param template          缓存buffer，输出模板
     * @param saveExtent        是否返回附加信息，质量分、分辨率等
     * @param templateLength    模板长度，传递一个长度为1的数组，只用第一个
     * @return                  0:成功，-3001:特征点不足，其余为算法错误码
     */
    @Override
    public int createTemplateANSI(byte[] image, int imageWidth, int imageHeight, int minMinutiaeCount, byte[] template, boolean saveExtent, int[] templateLength) {
        checkRawImage(image, imageWidth, imageHeight);

        int i = ISOANSI.zzGetTz_ANSI(image, imageWidth, imageHeight, template, saveExtent ? 1 : 0);
        // In extended mode the length is always reported as MAX_TEMPLATE_SIZE, even when
        // generation failed, and templateLength must be non-null.
        if (saveExtent) {
            //附加信息模式下按最大模板长度返回
            templateLength[0] = MAX_TEMPLATE_SIZE;
        } else if (i == ALG_SUCCESS && templateLength != null) {
            // A 16-bit big-endian length is read from bytes 8 and 9. For example, 0x01 0x2C gives
            // 300.
            templateLength[0] = (0xFF & template[8]) << 8;
            templateLength[0] += 0xFF & template[9];
        }
        // Read even after a failed call. The count matters only when i is success.
        int minutiaeCount = 0xFF & template[ANSI378_MINUTIAE_INDEX];
        LogUtils.i(TAG, "createTemplateANSI minutiaeCount :%d", minutiaeCount);
        // The floor is checked only after a successful call, so native errors keep their own
        // mapped codes.
        if (i == ALG_SUCCESS && minutiaeCount < minMinutiaeCount) {
            return ERROR_ALG_MINUTIAE;
        }
        // A native 1 becomes 0. For example, a native 0 (not licensed) becomes -2000.
        return trsErrCode(i, ALG_SUCCESS);
    }

    /**
     * 图像生成ANSI模板
     *
     * @param rawImage      灰度图像数据
     * @param imageWidth    图像宽
     * @param imageHeight   图像高
     * @param template      输出模板
     * @return              0:成功，其余为算法错误码
     */
    @Override
    public int createTemplateANSI(byte[] rawImage, int imageWidth, int imageHeight, byte[] template) {
        // Extended mode with a throwaway length array, so the caller never sees the length.
        return createTemplateANSI(rawImage, imageWidth, imageHeight, template, true, new int[1]);
    }

    /**
     * 图像生成ISO2005模板
     *
     * @param image         灰度图像数据
     * @param imageWidth    图像宽
     * @param imageHeight   图像高
     * @param template      缓存buffer，输出模板
     * @param saveExtent    是否返回附加信息，质量分、分辨率等
     * @param templateLength 模板长度，传递一个长度为1的数组，只用第一个
     * @return              0:成功，-3001:特征点不足，其余为算法错误码
     */
    @Override
    public int createTemplateISO(byte[] image, int imageWidth, int imageHeight, byte[] template, boolean saveExtent, int[] templateLength) {
        return createTemplateISO(image, imageWidth, imageHeight, 0, template, saveExtent, templateLength);
    }

    /**
     * 图像生成ISO2005模板
     *
     * @param image             灰度图像数据
     * @param imageWidth        图像宽
     * @param imageHeight       图像高
     * @param minMinutiaeCount  模板最小采集点个数
     * @param template          缓存buffer，输出模板
     * @param saveExtent        是否返回附加信息，质量分、分辨率等
     * @param templateLength    模板长度，传递一个长度为1的数组，只用第一个
     * @return                  0:成功，-3001:特征点不足，其余为算法错误码
     */
    @Override
    public int createTemplateISO(byte[] image, int imageWidth, int imageHeight, int minMinutiaeCount, byte[] template, boolean saveExtent, int[] templateLength) {
        checkRawImage(image, imageWidth, imageHeight);
        int i = ISOANSI.zzGetTz_ISO(image, imageWidth, imageHeight, template, saveExtent ? 1 : 0);
        if (saveExtent) {
            //附加信息模式下按最大模板长度返回
            templateLength[0] = MAX_TEMPLATE_SIZE;
        } else if (i == ALG_SUCCESS && templateLength != null) {
            // A 32-bit big-endian length is read from bytes 8 to 11. For example, 00 00 01 2C
            // gives 300.
            templateLength[0] = (0xFF & template[8]) << 24;
            templateLength[0] += (0xFF & template[9]) << 16;
            templateLength[0] += (0xFF & template[10]) << 8;
            templateLength[0] += 0xFF & template[11];
        }
        int minutiaeCount = 0xFF & template[ISO2005_MINUTIAE_INDEX];
        LogUtils.i(TAG, "createTemplateISO2005 minutiaeCount :%d", minutiaeCount);
        if (i == ALG_SUCCESS && minutiaeCount < minMinutiaeCount) {
            return ERROR_ALG_MINUTIAE;
        }
        return trsErrCode(i, ALG_SUCCESS);
    }

    /**
     * 图像生成ISO2005模板
     *
     * @param rawImage      灰度图像数据
     * @param imageWidth    图像宽
     * @param imageHeight   图像高
     * @param template      输出模板
     * @return              0:成功，其余为算法错误码
     */
    @Override
    public int createTemplateISO(byte[] rawImage, int imageWidth, int imageHeight, byte[] template) {
        return createTemplateISO(rawImage, imageWidth, imageHeight, template, true, new int[1]);
    }

    /**
     * 图像生成ISO2011模板
     *
     * @param image         灰度图像数据
     * @param imageWidth    图像宽
     * @param imageHeight   图像高
     * @param template      缓存buffer，输出模板
     * @param saveExtent    是否返回附加信息，质量分、分辨率等
     * @param templateLength 模板长度，传递一个长度为1的数组，只用第一个
     * @return              0:成功，-3001:特征点不足，其余为算法错误码
     */
    @Override
    public int createTemplateISO2011(byte[] image, int imageWidth, int imageHeight, byte[] template, boolean saveExtent, int[] templateLength) {
        return createTemplateISO2011(image, imageWidth, imageHeight, 0, template, saveExtent, templateLength);
    }

    /**
     * 图像生成ISO2011模板
     *
     * @param image             灰度图像数据
     * @param imageWidth        图像宽
     * @param imageHeight       图像高
     * @param minMinutiaeCount  模板最小采集点个数
     * @param template          缓存buffer，输出模板
     * @param saveExtent        是否返回附加信息，质量分、分辨率等
     * @param templateLength    模板长度，传递一个长度为1的数组，只用第一个
     * @return                  0:成功，-3001:特征点不足，其余为算法错误码
     */
    @Override
    public int createTemplateISO2011(byte[] image, int imageWidth, int imageHeight, int minMinutiaeCount, byte[] template, boolean saveExtent, int[] templateLength) {
        checkRawImage(image, imageWidth, imageHeight);
        int i = ISOANSI.zzGetTz_ISO_V2011(image, imageWidth, imageHeight, template, saveExtent ? 1 : 0);
        if (saveExtent) {
            //附加信息模式下按最大模板长度返回
            templateLength[0] = MAX_TEMPLATE_SIZE;
        } else if (i == ALG_SUCCESS && templateLength != null) {
            templateLength[0] = (0xFF & template[8]) << 24;
            templateLength[0] += (0xFF & template[9]) << 16;
            templateLength[0] += (0xFF & template[10]) << 8;
            templateLength[0] += 0xFF & template[11];
        }
        // The count is read from a converted ISO 2005 copy, at the same offset 27 that
        // createTemplateISO uses.
        byte[] temp2005 = new byte[MAX_TEMPLATE_SIZE];
        // The conversion runs even when generation failed. The count is acted on only when i is
        // success.
        ISOANSI.zzMxTransISO_V2011TV2005(template, temp2005);
        int minutiaeCount = 0xFF & temp2005[ISO2011_MINUTIAE_INDEX];
        LogUtils.i(TAG, "createTemplateISO2011 minutiaeCount :%d", minutiaeCount);
        if (i == ALG_SUCCESS && minutiaeCount < minMinutiaeCount) {
            return ERROR_ALG_MINUTIAE;
        }
        return trsErrCode(i, ALG_SUCCESS);
    }

    /**
     * 图像生成ISO2011模板
     *
     * @param rawImage      灰度图像数据
     * @param imageWidth    图像宽
     * @param imageHeight   图像高
     * @param template      输出模板
     * @return              0:成功，其余为算法错误码
     */
    @Override
    public int createTemplateISO2011(byte[] rawImage, int imageWidth, int imageHeight, byte[] template) {
        return createTemplateISO2011(rawImage, imageWidth, imageHeight, template, true, new int[1]);
    }

    /**
     * ANSI模板比对接口
     * @param template1     待匹配模板数据
     * @param template2     被匹配模板数据
     * @return              比对结果，0x00~0x64对应具体的分数
     */
    @Override
    public int compareTemplatesANSI(byte[] template1, byte[] template2) {
        // Scores 0..100 pass through. For example, -1 (bad argument) becomes -2001.
        int r = ISOANSI.zzVerifyFingerPrintByScore_ANSI(template1, template2, DEFAULT_SAFE_LEVEL);
        if (r >= 0 && r <= 100) {
            return r;
        } else {
            return trsErrCode(r, 0);
        }
    }

    /**
     * ISO2005模板比对接口
     * @param template1     待匹配模板数据
     * @param template2     被匹配模板数据
     * @return              比对结果，0x00~0x64对应具体的分数
     */
    @Override
    public int compareTemplatesISO(byte[] template1, byte[] template2) {
        int r = ISOANSI.zzVerifyFingerPrintByScore_ISO(template1, template2, DEFAULT_SAFE_LEVEL);
        if (r >= 0 && r <= 100) {
            return r;
        } else {
            return trsErrCode(r, 0);
        }
    }

    /**
     * ISO2011模板比对接口
     * @param template1     待匹配模板数据
     * @param template2     被匹配模板数据
     * @return              比对结果，0x00~0x64对应具体的分数
     */
    @Override
    public int compareTemplatesISO2011(byte[] template1, byte[] template2) {
        int r = ISOANSI.zzVerifyFingerPrintByScore_ISO_V2011(template1, template2, DEFAULT_SAFE_LEVEL);
        if (r >= 0 && r <= 100) {
            return r;
        } else {
            return trsErrCode(r, 0);
        }
    }

    /**
     * The argument order is the reverse of the native call. arrayOfDbTemplates holds
     * numberOfDbTemplates slots, each a 1024-byte template followed by a 4-byte length. Returns a
     * 0-based index on a hit, otherwise an error code.
     */
    public int searchTemplatesANSI(byte[] templateToSearch, int numberOfDbTemplates, byte[] arrayOfDbTemplates) {
        int i = ISOANSI.zzMXSearch_ANSI(arrayOfDbTemplates, numberOfDbTemplates, templateToSearch);
        //大于0 ： 在模板库中找到，返回值为数组index+1，如{T1,T2,T3,T4}, T4在库中返回4
        if (i > 0) {
            // The native result is index+1. For example, a hit on the fourth template returns 4
            // natively and 3 here.
            return i - 1;
        } else {
            // A hit is already handled above, so 0 and negative codes are errors. For example, -1
            // becomes -2001 and -9999 clamps to -2999.
            return trsErrCode(i, ALG_SUCCESS);
        }
    }

    public int searchTemplatesISO(byte[] templateToSearch, int numberOfDbTemplates, byte[] arrayOfDbTemplates) {
        int i = ISOANSI.zzMXSearch_ISO(arrayOfDbTemplates, numberOfDbTemplates, templateToSearch);
        //大于0 ： 在模板库中找到，返回值为数组index+1，如{T1,T2,T3,T4}, T4在库中返回4
        if (i > 0) {
            return i - 1;
        } else {
            return trsErrCode(i, ALG_SUCCESS);
        }
    }

    public int searchTemplatesISO2011(byte[] templateToSearch, int numberOfDbTemplates, byte[] arrayOfDbTemplates) {
        int i = ISOANSI.zzMXSearch_ISO_V2011(arrayOfDbTemplates, numberOfDbTemplates, templateToSearch);
        //大于0 ： 在模板库中找到，返回值为数组index+1，如{T1,T2,T3,T4}, T4在库中返回4
        if (i > 0) {
            return i - 1;
        } else {
            return trsErrCode(i, ALG_SUCCESS);
        }
    }

    /**
     * 根据raw图像按压缩比生成FIR图像模板
     *
     * @param rawBuf        raw数据
     * @param rawWidth      raw图像宽度
     * @param rawHeight     raw图像高度
     * @param compressType  压缩方式,0x02:WSQ, 0x04:J2K
     * @param compressRatio 压缩比
     * @param firBuffer     FIR模板
     * @param firBufferSize FIR模板长度
     * @return           0:生成成功
     *                  其余为算法错误码(-2999~-2000)
     */
    @Override
    public int makeFIR(byte[] rawBuf, int rawWidth, int rawHeight, int compressType, int compressRatio, byte[] firBuffer, int[] firBufferSize) {
        int i = ISOANSI.zzGetFIRbyRatio(rawBuf, rawWidth, rawHeight, compressRatio, firBuffer, compressType, firBufferSize);
        // For example, a native 0 becomes -2000 and -1 becomes -2001.
        return i == ALG_SUCCESS ? SDK_SUCCESS : trsErrCode(i, ALG_SUCCESS);
    }

    /**
     * 根据raw图像按大小范围生成FIR图像模板
     *
     * @param rawBuf        raw数据
     * @param rawWidth      raw图像宽度
     * @param rawHeight     raw图像高度
     * @param compressType  压缩方式,0x02:WSQ, 0x04:J2K
     * @param minSize       模板最小长度
     * @param maxSize       模板最大长度
     * @param firBuffer     FIR模板
     * @param firBufferSize FIR模板长度
     * @return 0,生成成功
     * 其余为算法错误码(-2999~-2000)
     */
    @Override
    public int makeFIRBySize(byte[] rawBuf, int rawWidth, int rawHeight, int compressType, int minSize, int maxSize, byte[] firBuffer, int[] firBufferSize) {
        int i = ISOANSI.zzGetFIRbySize(rawBuf, rawWidth, rawHeight, minSize, maxSize, firBuffer, compressType, firBufferSize);
        return i == ALG_SUCCESS ? SDK_SUCCESS : trsErrCode(i, ALG_SUCCESS);
    }

    /**
     * 将FIR图像模板解压为raw图像
     *
     * @param firBuffer     FIR模板
     * @param rawBuffer           解压后的raw图像
     * @param rawWidth      raw图像宽度
     * @param rawHeight     raw图像高度
     * @param dpi           解压后的raw图像分辨率
     * @param compressType  压缩方式,0x02:WSQ, 0x04:J2K
     * @return              0:表示返回成功
     *                      其余为算法错误码(-2999~-2000)
     */
    @Override
    public int unmakeFIR(byte[] firBuffer, byte[] rawBuffer, int[] rawWidth, int[] rawHeight, int[] dpi, int[] compressType) {
        // The compression type comes back as a single byte and is widened into compressType[0].
        byte[] type = new byte[1];
        int i = ISOANSI.zzDecompressFIR(firBuffer, rawBuffer, type, dpi, rawWidth, rawHeight);
        // Copied whether or not decompression succeeded.
        compressType[0] = type[0];
        return i == ALG_SUCCESS ? SDK_SUCCESS : trsErrCode(i, ALG_SUCCESS);
    }

    /**
     *
     * @param rawImage             原始图片数据
     * @param width                图片宽度
     * @param height               图片高度
     * @param dpi                  图片dpi分辨率
     * @param nCompressRatio       压缩比
     * @param dataCompressed       生成的WSQ模板
     * @param dataLength           WSQ模板长度
     * @return                     0:成功，其余为算法错误码
     */
    @Override
    public int compressWSQ(byte[] rawImage, int width, int height, int dpi, int nCompressRatio, byte[] dataCompressed, int[] dataLength) {
        checkRawImage(rawImage, width, height);
        // The library receives a copy of the image, not the caller's array.
        int i = ISOANSI.zzFP_Compress(width, height, dpi, Arrays.copyOf(rawImage, rawImage.length), nCompressRatio, dataCompressed, dataLength, ISOANSI.TYPE_WSQ);
        return i == ALG_SUCCESS ? SDK_SUCCESS : trsErrCode(i, ALG_SUCCESS);
    }

    /**
     *
     * @param dataBuf              原始图片数据
     * @param width                图片宽度
     * @param height               图片高度
     * @param dpi                  分辨率
     * @param minsize              模板最小长度
     * @param maxsize              模板最大长度
     * @param compressData         生成的WSQ模板
     * @param dataLength           WSQ模板长度
     * @return                     0:成功，其余为算法错误码
     */
    public int compressWSQBySize(byte[] dataBuf, int width, int height, int dpi, int minsize, int maxsize, byte[] compressData, int[]dataLength){
        checkRawImage(dataBuf, width, height);
        // Scratch space for the native second output. Its content is never returned.
        byte[] uselessBuffer = new byte[256];
        // The caller's buffer goes in as compressedData and the scratch array as dataCompressed.
        int i = ISOANSI.zzFP_CompressWSQ_Rize(width, height, dpi, dataBuf, minsize, maxsize, compressData, uselessBuffer, dataLength);
        return i == ALG_SUCCESS ? SDK_SUCCESS : trsErrCode(i, ALG_SUCCESS);
    }

    /**
     *
     * @param wsqData                 wsq模板数据
     * @param wsqSize                 wsq模板数据的长度
     * @param rawImageData            原始数据
     * @param rawImageWidth           图片宽度
     * @param rawImageHeight          图片高度
     * @param rawImageDpi             图片dpi分辨率
     * @return                        0:成功，其余为算法错误码
     */
    @Override
    public int decompressWSQ(byte[] wsqData, int wsqSize, byte[] rawImageData, int[] rawImageWidth, int[] rawImageHeight, int[] rawImageDpi) {
        // Width and height of 0 make this a null check only, since the raw size is not known
        // before decompression.
        checkRawImage(rawImageData, 0, 0);
        // wsqSize may be smaller than the array, but not larger.
        checkWsqImage(wsqData, wsqSize);

        int i = ISOANSI.zzFP_Decompress(wsqData, rawImageData, rawImageDpi, rawImageWidth, rawImageHeight, ISOANSI.TYPE_WSQ);
        return i == ALG_SUCCESS ? SDK_SUCCESS : trsErrCode(i, ALG_SUCCESS);
    }

    @Override
    public int convertBMPToRaw(byte[] bmpData, int width, int height, byte[] rawImage) {
        return bmp2Raw(bmpData, rawImage, width, height);
    }

    @Override
    public int convertRawToBMP(byte[] rawImage, int width, int height, byte[] bmpImageData) {
        return raw2Bmp(rawImage, bmpImageData, width, height);
    }


    /**
     * Writes an 8-bit grayscale BMP: a 1078-byte header, then the pixels. raw is width*height
     * bytes, top row first. bmp must hold 1078 + rowSize*height bytes. Always returns 0.
     */
    public static int raw2Bmp(byte[] raw, byte[] bmp, int width, int height) {
        // The palette runs from byte 54 to 1078, which is 256 entries of 4 bytes.
        int headLength = 1078;
        byte[] head = new byte[headLength];
        byte[] temp = {66, 77, 0, 0, 0, 0, 0, 0, 0, 0, 54, 4, 0, 0, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 8, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        System.arraycopy(temp, 0, head, 0, temp.length);
        //图像宽
        int num = width;
        // Width is stored little-endian in bytes 18 to 21. For example, 256 gives 00 01 00 00.
        head[18] = (byte) (num & 255);
        num >>= 8;
        head[19] = (byte) (num & 255);
        num >>= 8;
        head[20] = (byte) (num & 255);
        num >>= 8;
        head[21] = (byte) (num & 255);
        //图像高
        num = height;
        // Height uses the same encoding in bytes 22 to 25.
        head[22] = (byte) (num & 255);
        num >>= 8;
        head[23] = (byte) (num & 255);
        num >>= 8;
        head[24] = (byte) (num & 255);
        num >>= 8;
        head[25] = (byte) (num & 255);
        //灰度调色板
        int i;
        int j = 0;
        // Blue, green and red are set to the entry index and the fourth byte to 0, so pixel value
        // v shows as gray level v.
        for (i = 54; i < headLength; i += 4) {
            head[i + 2] = (byte) j;
            head[i + 1] = (byte) j;
            head[i] = (byte) j;
            head[i + 3] = 0;
            j++;
        }
        // Only the header is written here. Padding bytes at the end of each row keep whatever bmp
        // already held.
        System.arraycopy(head, 0, bmp, 0, headLength);
        //BMP 行从下往上存储，每行补齐到 4 字节
        int rowSize = (width + 3) / 4 * 4;
        for (i = 0; i < height; ++i) {
            // Raw row i goes to BMP row height-1-i. For example, width 250 gives rowSize 252, and
            // the top raw row lands in the last stored row.
            System.arraycopy(raw, i * width, bmp, headLength + (height - 1 - i) * rowSize, width);
        }
        return 0;
    }

    /**
     * Inverse of raw2Bmp. The header is not read, so width and height must match the stored image.
     * Always returns 0.
     */
    public static int bmp2Raw(byte[] bmp, byte[] raw, int width, int height) {
        int i;
        // Same padded row size as raw2Bmp. For example, width 250 gives 252.
        int rowSize = (width + 3) / 4 * 4;
        for (i = 0; i < height; ++i) {
            System.arraycopy(bmp, 1078 + (height - 1 - i) * rowSize, raw, i * width, width);
        }
        return 0;
    }

    //将算法返回码转换为 SDK 错误码，范围 -2999~-2000
    private int trsErrCode(int code, int successCode) {
        // The success check runs first. With successCode 0, a native 0 is success; with
        // successCode 1, a native 0 is an error.
        if (code == successCode) {
            return SDK_SUCCESS;
        }
        if (code == 0) {
            code = ERROR_ALG_MIN;
        } else if (code > 0) {
            // Positive codes also land below -2000. For example, 5 becomes -2005.
            code = -code + ERROR_ALG_MIN;
        } else {
            // For example, -20 becomes -2020 and -999 becomes -2999.
            code = code + ERROR_ALG_MIN;
        }
        // Clamps at -2999 so converted codes stay within -2999..-2000. For example, -1001 becomes
        // -3001 and then clamps to -2999, which keeps -3001 unambiguous as ERROR_ALG_MINUTIAE.
        return Math.max(code, ERROR_ALG_MAX);
    }

    private void checkRawImage(byte[] rawImage, int width, int height) {
        if (rawImage == null) {
            throw new NullPointerException("Raw image can't be null !");
        }
        // This is only a lower bound, so a longer array passes.
        if (rawImage.length < width * height) {
            throw new IllegalArgumentException("Raw image size must >= " + width + "*" + height + ",Current is " + rawImage.length);
        }
    }

    private void checkWsqImage(byte[] wsqImage, long wsqSize) {
        if (wsqImage == null) {
            throw new NullPointerException("WSQ image can't be null !");
        }
        if (wsqImage.length < wsqSize) {
            throw new IllegalArgumentException("WSQ image size must >= wsqSize , Current WSQ Size is " + wsqImage.length + ",wsqSize is " + wsqSize);
        }
    }
}
