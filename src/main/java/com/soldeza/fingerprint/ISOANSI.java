package com.soldeza.fingerprint;

import android.content.Context;

/**
 * 包含算法需要的所有指纹算法接口
 */
public class ISOANSI {

    /**
     * compressType value for WSQ. compressWSQ and decompressWSQ always pass this.
     */
    public static final int TYPE_WSQ = 0x02;
    /**
     * compressType value for J2K. It reaches the FIR calls only through a compressType the caller
     * chooses.
     */
    public static final int TYPE_J2K = 0x04;

    static {
        // Runs once, when the class is first used. Every native method below depends on this
        // library, and if it cannot be loaded the UnsatisfiedLinkError surfaces on that first use.
        System.loadLibrary("soldeza-fingerprint-isoansi-lib");
    }

    // 算法公共接口

    /**
     * 算法授权
     * @param context       android.content.Context
     * @param licensePath   授权文件路径
     * @return              返回授权状态码
     */
    public static native int zzInit(Context context, String licensePath);

    /**
     * 算法去授权
     * @param context       android.content.Context
     * @return              返回去授权状态码
     */
    public static native int zzEnd(Context context);

    /**
     *
     * @return 返回当前算法版本号
     */
    public static native String zzGetAlgVersion();

    // 模板生成接口

    /**
     * 图像生成ISO2005模板
     * @param image                 灰度图像数据
     * @param imageWidth            图像宽
     * @param imageHeight           图像高
     * @param templateBuffer        缓存buffer，输出模板
     * @param bExtent               是否返回附加信息，质量分、分辨率等
     * @return  1 ： 生成模板成功
     *          0 ： 算法错误，检测是否已经授权
     *          -1 ： 图像数据为空
     *          -2 ： 图像宽高小于指定的值，ISO为192*192，WSQ为128*128
     *          -20 ： 没有检测到指纹
     *          -25 ： 图像配置相关参数错误
     *          -99 ： 未知错误
     *          -555 : 算法构造错误，检测数据库连接失败
     *          -999 ： 可能模板和检测数据库太大
     */
    public static native int zzGetTz_ISO(byte[] image, int imageWidth, int imageHeight, byte[] templateBuffer, int bExtent);

    /**
     * 图像生成ISO2011模板
     * @param image                 灰度图像数据
     * @param imageWidth            图像宽
     * @param imageHeight           图像高
     * @param templateBuffer        缓存buffer，输出模板
     * @param bExtent               是否返回附加信息，质量分、分辨率等
     * @return  1 ： 生成模板成功
     *          0 ： 算法错误，检测是否已经授权
     *          -1 ： 图像数据为空
     *          -2 ： 图像宽高小于指定的值，ISO为192*192，WSQ为128*128
     *          -20 ： 没有检测到指纹
     *          -25 ： 图像配置相关参数错误
     *          -99 ： 未知错误
     *          -555 : 算法构造错误，检测数据库连接失败
     *          -999 ： 可能模板和检测数据库太大
     */
    public static native int zzGetTz_ISO_V2011(byte[] image, int imageWidth, int imageHeight, byte[] templateBuffer, int bExtent);

    /**
     * 图像生成ANSI模板
     * @param image                 灰度图像数据
     * @param imageWidth            图像宽
     * @param imageHeight           图像高
     * @param templateBuffer        缓存buffer，输出模板
     * @param bExtent               是否返回附加信息，质量分、分辨率等
     * @return  1 ： 生成模板成功
     *          0 ： 算法错误，检测是否已经授权
     *          -1 ： 图像数据为空
     *          -2 ： 图像宽高小于指定的值，ISO为192*192，WSQ为128*128
     *          -20 ： 没有检测到指纹
     *          -25 ： 图像配置相关参数错误
     *          -99 ： 未知错误
     *          -555 : 算法构造错误，检测数据库连接失败
     *          -999 ： 可能模板和检测数据库太大
     */
    public static native int zzGetTz_ANSI(byte[] image, int imageWidth, int imageHeight, byte[] templateBuffer, int bExtent);

    // 模板比对接口，根据safeLevel返回boolean值

    /**
     * ISO2005模板比对接口
     * @param aim           待匹配模板数据
     * @param mod           被匹配模板数据
     * @param safeLevel     安全等级=0,1不安全，=2为一般级别，==3则为比较安全的级别，推荐为3
     * @return              -1表示参数错误，
     *                       0表示匹配失败，
     *                       1表示匹配成功,
     */
    public static native int zzVerifyFingerPrint_ISO(byte[] aim, byte[] mod, int safeLevel);

    /**
     * ISO2011模板比对接口
     * @param aim           待匹配模板数据
     * @param mod           被匹配模板数据
     * @param safeLevel     安全等级=0,1不安全，=2为一般级别，==3则为比较安全的级别，推荐为3
     * @return              -1表示参数错误，
     *                       0表示匹配失败，
     *                       1表示匹配成功,
     */
    public static native int zzVerifyFingerPrint_ISO_V2011(byte[] aim, byte[] mod, int safeLevel);

    /**
     * ANSI模板比对接口
     * @param aim           待匹配模板数据
     * @param mod           被匹配模板数据
     * @param safeLevel     安全等级=0,1不安全，=2为一般级别，==3则为比较安全的级别，推荐为3
     * @return              -1表示参数错误，
     *                       0表示匹配失败，
     *                       1表示匹配成功,
     */
    public static native int zzVerifyFingerPrint_ANSI(byte[] aim, byte[] mod, int safeLevel);


    // 模板比对接口，返回具体的分数结果

    /**
     * ISO2005模板比对返回比对分数
     * @param aim           待匹配模板数据
     * @param mod           被匹配模板数据
     * @param safeLevel     安全等级=0,1不安全，=2为一般级别，==3则为比较安全的级别，推荐为3
     * @return              -1表示参数错误，
     *                      0~100返回对应的分数，
     */
    public static native int zzVerifyFingerPrintByScore_ISO(byte[] aim, byte[] mod, int safeLevel);


    /**
     * ISO2011模板比对返回比对分数
     * @param aim           待匹配模板数据
     * @param mod           被匹配模板数据
     * @param safeLevel     安全等级=0,1不安全，=2为一般级别，==3则为比较安全的级别，推荐为3
     * @return              -1表示参数错误，
     *                      0~100返回对应的分数，
     */
    public static native int zzVerifyFingerPrintByScore_ISO_V2011(byte[] aim, byte[] mod, int safeLevel);


    /**
     * ANSI模板比对返回比对分数
     * @param aim           待匹配模板数据
     * @param mod           被匹配模板数据
     * @param safeLevel     安全等级=0,1不安全，=2为一般级别，==3则为比较安全的级别，推荐为3
     * @return              -1表示参数错误，
     *                      0~100返回对应的分数，
     */
    public static native int zzVerifyFingerPrintByScore_ANSI(byte[] aim, byte[] mod, int safeLevel);


    // 一比多接口

    /**
     * ISO2005算法提供的一比多接口
     * @param arrayOfDbTemplates    模板库，由模板和模板长度组成。
     *                              |TZ1(1024B) len1(4B)|TZ2(1024B) len2(4B)| ......|TZN(1024B) lenN(4B)|
     * @param numberOfDbTemplates   模板库中模板的数量
     * @param templateToSearch      待搜索模板
     * @return  -1 ： 算法匹配结果 0
     *          -2 ： 算法匹配结果 -20
     *          -3 ： 算法匹配结果 -2
     *          -4 ： 算法匹配结果 -1
     *          -5 ： 算法匹配结果 -70
     *          -6 ： 算法匹配结果 -71
     *          -12 ： 算法匹配结果 -1001
     *          大于0 ： 在模板库中找到，返回值为数组index+1，如{T1,T2,T3,T4}, T4在库中返回4
     *          -9999 ： 算法匹配结果 -999
     *          小于-10 ： 算法匹配结果 -100以下
     *          / 小于-2000 ： 系统错误，可能是授权失败
     */
    public static native int zzMXSearch_ISO(byte[] arrayOfDbTemplates, int numberOfDbTemplates, byte[] templateToSearch);

    /**
     * ISO2011算法提供的一比多接口
     * @param arrayOfDbTemplates    模板库，由模板和模板长度组成。
     *                              |TZ1(1024B) len1(4B)|TZ2(1024B) len2(4B)| ......|TZN(1024B) lenN(4B)|
     * @param numberOfDbTemplates   模板库中模板的数量
     * @param templateToSearch      待搜索模板
     * @return  -1 ： 算法匹配结果 0
     *          -2 ： 算法匹配结果 -20
     *          -3 ： 算法匹配结果 -2
     *          -4 ： 算法匹配结果 -1
     *          -5 ： 算法匹配结果 -70
     *          -6 ： 算法匹配结果 -71
     *          -12 ： 算法匹配结果 -1001
     *          大于0 ： 在模板库中找到，返回值为数组index+1，如{T1,T2,T3,T4}, T4在库中返回4
     *          -9999 ： 算法匹配结果 -999
     *          小于-10 ： 算法匹配结果 -100以下
     *          / 小于-2000 ： 系统错误，可能是授权失败
     */
    public static native int zzMXSearch_ISO_V2011(byte[] arrayOfDbTemplates, int numberOfDbTemplates, byte[] templateToSearch);

    /**
     * ANSI算法提供的一比多接口
     * @param arrayOfDbTemplates    模板库，由模板和模板长度组成。
     *                              |TZ1(1024B) len1(4B)|TZ2(1024B) len2(4B)| ......|TZN(1024B) lenN(4B)|
     * @param numberOfDbTemplates   模板库中模板的数量
     * @param templateToSearch      待搜索模板
     * @return  -1 ： 算法匹配结果 0
     *          -2 ： 算法匹配结果 -20
     *          -3 ： 算法匹配结果 -2
     *          -4 ： 算法匹配结果 -1
     *          -5 ： 算法匹配结果 -70
     *          -6 ： 算法匹配结果 -71
     *          -12 ： 算法匹配结果 -1001
     *          大于0 ： 在模板库中找到，返回值为数组index+1，如{T1,T2,T3,T4}, T4在库中返回4
     *          -9999 ： 算法匹配结果 -999
     *          小于-10 ： 算法匹配结果 -100以下
     *          / 小于-2000 ： 系统错误，可能是授权失败
     */
    public static native int zzMXSearch_ANSI(byte[] arrayOfDbTemplates, int numberOfDbTemplates, byte[] templateToSearch);


    // WSQ FIR 接口

    /**
     * 用于WSQ压缩图像
     * @param width             图像宽
     * @param height            图像高
     * @param dpi               分辨率 (默认500)
     * @param image             灰度图像数据
     * @param compressRatio     压缩比 (2~50)
     * @param dataCompressed    压缩后的数据
     * @param dataLength        压缩后的数据长度
     * @param compressType      压缩类型，0x02 则为WSQ
     * @return  1 ： 压缩成功
     * 0 ： 内存分配失败
     * -1 ： 无法使用指定的参数进行压缩，（可适当增加压缩比重试）
     * 小于等于 -2 ： 其他错误
     */
    public static native int zzFP_Compress(int width, int height, int dpi, byte[] image, int compressRatio, byte[] dataCompressed, int[] dataLength, int compressType);

    /**
     * 用于WSQ图像解压缩
     * @param dataCompressed    压缩了的WSQ数据
     * @param dataBuf           解压缩后的RAW图像数据
     * @param dpi               图像分辨率（默认500）
     * @param width             图像宽
     * @param height            图像高
     * @param compressType      app_main.h中iWQ的宏则为TYPE_WSQ
     * @return 1 ： 解压缩成功
     * 0 ： 内存分配失败
     * -1 ： 解压缩失败
     */
    public static native int zzFP_Decompress(byte[] dataCompressed, byte[] dataBuf, int[] dpi, int[] width, int[] height, int compressType);




    // 图像质量、模板转换及FIR接口

    /**
     * 获得图像质量分
     * @param image         raw图像数据
     * @param imageWidth    图像宽
     * @param imageHeight   图像高
     * @return  1-100.      正常返回质量分
     *          -1          图像数据为空
     *          -2          图像宽高小于指定的值，ISO为192*192，WSQ为128*128
     *          -20         没有检测到指纹
     *          -25         图像配置相关参数错误
     *          -99         未知错误
     *          -555        算法构造错误，加载可疑的算法组件
     *          -999        有效的加载的组件有问题
     */
    public static native int zzFP_GetQualityScore(byte[] image, int imageWidth, int imageHeight);

    /**
     * JustouchFingerAPI.getNFIQ accepts only 1..5 from this as a score and maps every other value
     * through its error-code conversion.
     */
    public static native int zzFP_GetQualityNFIQScore(byte[] image, int imageWidth, int imageHeight);

    public static native int zzJudgeISO(byte[] image, int imageWidth, int imageHeight);

    /**
     * Height comes before width here, the reverse of every other image call in this class.
     */
    public static native int DrawPointImg(byte[] image,int imageHeight, int imageWidth);

    /**
     * createTemplateISO2011 passes a fresh 1024-byte output buffer and reads the minutiae count at
     * offset 27 of the converted result.
     */
    public static native int zzMxTransISO_V2011TV2005(byte[] TZ2011, byte[] TZ2005);


    /**
     * This is the reverse direction of the conversion above. The order is input template, then
     * output template.
     */
    public static native int zzMxTransISO_V2005TV2011(byte[] TZ2005, byte[] TZ2011);

    /**
     * The wrapper treats 0..100 as a percentage and anything else as an error code.
     */
    public static native int CalcFingerArea(byte[] image, int width, int height);

    /**
     * The ratio comes before the output buffer, and iWQ, the compression type, follows it. The
     * wrapper reorders its own arguments to match. firBufferSize is a one-element out array, and 1
     * means success.
     */
    public static native int zzGetFIRbyRatio(byte[] rawBuf, int iWidth, int iHeight, int iCompressRatio, byte[] firBuffer, int iWQ, int[] firBufferSize);

    /**
     * Same layout as zzGetFIRbyRatio, with a MinSize..MaxSize range in place of the ratio.
     */
    public static native int zzGetFIRbySize(byte[] rawBuf, int iWidth, int iHeight, int MinSize, int MaxSize, byte[] firBuffer, int iWQ, int[] firBufferSize);

    /**
     * type is a one-byte out array for the compression type. dpi, width and height are one-element
     * out arrays, in an order that differs from unmakeFIR's parameters.
     */
    public static native int zzDecompressFIR(byte[] firBuffer, byte[] rawBuffer, byte[] type, int[] dpi, int[] width, int[] height);

    /**
     * There are two output buffers. The wrapper passes the caller's buffer as compressedData and a
     * 256-byte scratch array as dataCompressed. dataLength is a one-element out array.
     */
    public static native int zzFP_CompressWSQ_Rize(int width, int height, int dpi, byte[] dataBuf, int MinSize, int MaxSize, byte[] compressedData, byte[] dataCompressed, int[] dataLength);


}
