package com.soldeza.justouch;

import android.content.Context;

/**
 * 几乎所有巨图指纹算法提供的接口
 * <p style="color: green;">
 * 调用 {@link #init(Context, String)} 时，可能返回的错误码有：
 * <ul>
 * <li>-1002: 授权文件不可读</li>
 * <li>-1006: 系统版本为Android 10及以上</li>
 * <li>-1007: 没有READ_PHONE_STATE权限</li>
 * </ul>
 * 算法返回的错误码转换为 -2999~-2000。
 * 生成模板时，特征点数不足返回 -3001。
 * </p>
 */
public interface JustouchFinger {

    /**
     * 初始化授权库
     * @param context 应用程序上下文
     * @param lisencePath 授权文件路径
     * @return          0:授权成功，其余为错误码
     */
    int init(Context context, String lisencePath);

    /**
     * 设备去除授权方法
     * @return              0 去除授权成功，其余为错误码
     */
    int free();

    /**
     * 返回算法版本号
     * @return              算法版本号
     */
    String getFpAlgVersion();

    // raw图操作

    /**
     * 返回数据质量评价参数。
     * @param rawImage     raw图像
     * @param width        图像的宽度
     * @param height       图像的高度
     * @return             质量评价参数(0~100,数字越低质量越差)
     */
    int getImageQuality(byte[] rawImage, int width, int height);

    /**
     * 返回数据质量评价参数，基于NFIQ标准。
     * @param rawImage     raw图像
     * @param width        图像的宽度
     * @param height       图像的高度
     * @return             质量评价参数(1~5,数字越低质量越差)
     */
    int getNFIQ(byte[] rawImage, int width, int height);

    /**
     * 返回指纹特征面积百分比。
     * @param rawImage     raw图像
     * @param width        图像的宽度
     * @param height       图像的高度
     * @return             百分比(0~100)，或错误代码
     */
    int getFingerprintArea(byte[] rawImage, int width, int height);

    /**
     * Returns 0 on success, otherwise an SDK error code. templateLength is a one-element array
     * whose first slot receives the length.
     */
    int createTemplateANSI(byte[] rawImage, int width, int height, byte[] template, boolean saveExtent, int[] templateLength);

    /**
     * minMinutiaeCount is a floor on the minutiae count. A successful template below it yields
     * -3001 instead of 0. The overloads without this parameter use 0, so any count passes.
     */
    int createTemplateANSI(byte[] rawImage, int width, int height, int minMinutiaeCount, byte[] template, boolean saveExtent, int[] templateLength);

    /**
     * Short form that asks for the extended template and gives the caller no length.
     */
    int createTemplateANSI(byte[] rawImage, int width, int height, byte[] template);

    /**
     * Same contract as the ANSI overloads, for ISO 2005 templates.
     */
    int createTemplateISO(byte[] rawImage, int width, int height, byte[] template, boolean saveExtent, int[] templateLength);

    /**
     * Same minutiae floor as the ANSI form, with the count read from the ISO 2005 template.
     */
    int createTemplateISO(byte[] rawImage, int width, int height, int minMinutiaeCount, byte[] template, boolean saveExtent, int[] templateLength);

    int createTemplateISO(byte[] rawImage, int width, int height, byte[] template);

    /**
     * Same contract, for ISO 2011 templates.
     */
    int createTemplateISO2011(byte[] rawImage, int width, int height, byte[] template, boolean saveExtent, int[] templateLength);

    /**
     * Same minutiae floor, but the count is read from an ISO 2005 conversion of the ISO 2011
     * template.
     */
    int createTemplateISO2011(byte[] rawImage, int width, int height, int minMinutiaeCount, byte[] template, boolean saveExtent, int[] templateLength);

    int createTemplateISO2011(byte[] rawImage, int width, int height, byte[] template);


    /**
     * 比对两个ANSI模板
     * @param template1     指纹模板1
     * @param template2     指纹模板2
     * @return              比对结果，0x00~0x64对应具体的分数
     */
    int compareTemplatesANSI(byte[] template1, byte[] template2);

    /**
     * 比对两个ISO模板
     * @param template1     指纹模板1
     * @param template2     指纹模板2
     * @return              比对结果，0x00~0x64对应具体的分数
     */
    int compareTemplatesISO(byte[] template1, byte[] template2);

    /**
     * 比对两个ISO2011模板
     * @param template1     指纹模板1
     * @param template2     指纹模板2
     * @return              比对结果，0x00~0x64对应具体的分数
     */
    int compareTemplatesISO2011(byte[] template1, byte[] template2);

    /**
     * 根据raw图像按压缩比生成FIR图像模板
     * @param rawBuf        raw数据
     * @param rawWidth      raw图像宽度
     * @param rawHeight     raw图像高度
     * @param compressType  压缩方式,0x02:WSQ, 0x04:J2K
     * @param compressRatio 压缩比
     * @param firBuffer     FIR模板
     * @param firBufferSize FIR模板长度
     * @return 0,生成成功
     *         其余为算法错误码(-2999~-2000)
     */
    int makeFIR(byte[] rawBuf, int rawWidth, int rawHeight, int compressType, int compressRatio, byte[] firBuffer, int[] firBufferSize);

    /**
     * 根据raw图像按大小范围生成FIR图像模板
     * @param rawBuf        raw数据
     * @param rawWidth      raw图像宽度
     * @param rawHeight     raw图像高度
     * @param compressType  压缩方式,0x02:WSQ, 0x04:J2K
     * @param minSize       模板最小长度
     * @param maxSize       模板最大长度
     * @param firBuffer     FIR模板
     * @param firBufferSize FIR模板长度
     * @return 0,生成成功
     *         其余为算法错误码(-2999~-2000)
     */
    int makeFIRBySize(byte[] rawBuf, int rawWidth, int rawHeight, int compressType, int minSize, int maxSize, byte[] firBuffer, int[] firBufferSize);



    /**
     * 将FIR图像模板解压为raw图像
     * @param firBuffer     FIR模板
     * @param rawBuffer     解压后的raw模板
     * @param rawWidth      raw图像宽度
     * @param rawHeight     raw图像高度
     * @param dpi           解压后的raw图像分辨率，100，150，200，300，500， 1000
     * @param compressType  压缩方式,0x02:WSQ, 0x04:J2K
     * @return 0：表示返回成功
     *         其余为算法错误码(-2999~-2000)
     *
     */
    int unmakeFIR(byte[] firBuffer, byte[] rawBuffer, int[] rawWidth, int[] rawHeight, int[]dpi, int[] compressType);

    /**
     * 将raw数据压缩成WSQ模板
     * @param dataBuf       未压缩的raw数据
     * @param width         raw数据宽度
     * @param height        raw数据高度
     * @param dpi           分辨率，100，150，200，300，500， 1000
     * @param compressRatio 压缩比
     * @param compressData  压缩后的WSQ数据
     * @param dataLength    WSQ数据长度
     * @return 0：表示压缩成功
     *         其余为算法错误码(-2999~-2000)
     */
    int compressWSQ( byte[] dataBuf, int width, int height, int dpi, int compressRatio, byte[] compressData, int[]dataLength);

    /**
     * 将raw数据压缩成WSQ模板
     * @param dataBuf       未压缩的raw数据
     * @param width         raw数据宽度
     * @param height        raw数据高度
     * @param dpi           分辨率，100，150，200，300，500， 1000
     * @param minsize       模板最小长度
     * @param maxsize       模板最大长度
     * @param compressData  压缩后的WSQ数据
     * @param dataLength    WSQ数据长度
     * @return 0：表示压缩成功
     *         其余为算法错误码(-2999~-2000)
     */
    int compressWSQBySize(byte[] dataBuf, int width, int height, int dpi, int minsize, int maxsize, byte[] compressData, int[]dataLength);
    /**
     * 将WSQ模板解压成raw数据
     * @param compressData  压缩的WSQ模板
     * @param dataLength    WSQ模板长度
     * @param dataBuf       解压后raw数据
     * @param rawWidth      解压后raw图片宽度
     * @param rawHeight     解压后raw图片高度
     * @param dpi           解压后raw图像分辨率，100，150，200，300，500， 1000
     * @return 0：表示解压成功
     *         其余为算法错误码(-2999~-2000)
     */
    int decompressWSQ( byte[] compressData, int dataLength, byte[] dataBuf, int[] rawWidth, int[] rawHeight, int[] dpi);


    /**
     * 将RAW图片数据转换成BMP格式图片数据
     * @param rawImage          输入raw图片数据
     * @param width             输入raw图片宽度
     * @param height            输入raw图片高度
     * @param bmpImageData      输出BMP图片数据流
     * @return 0                转换成功
     */
    int convertRawToBMP(byte[] rawImage, int width, int height, byte[] bmpImageData);

    /**
     * BMP图片数据转换成raw图片数据
     * @param bmpData           输入BMP图片数据流
     * @param width             输出raw图片宽度
     * @param height            输出raw图片高度
     * @param rawImage          输出raw图片数据
     * @return 0                转换成功
     */
    int convertBMPToRaw(byte[] bmpData, int width, int height, byte[] rawImage);

}
