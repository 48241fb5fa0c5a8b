/*
 * Wraps android.util.Log behind one static threshold and writes crash reports to files. The
 * v/d/i/w/e methods pass their priority to println, which drops anything below logLevel.
 * saveCrashToFile builds its text with collectCrashLog, which tries a PrintWriter stack dump first
 * and falls back to walking the cause chain by hand. It then adds the build version and writes the
 * text to a timestamped .crash file.
 */
package com.soldeza.common;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.soldeza.justouch.lib.BuildConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LogUtils {

    /**
     * 99 is above every Android priority (ASSERT is 7), so nothing is logged until setLogLevel
     * lowers it.
     */
    private static int logLevel = 99;


    @Deprecated
    public static void logAble(boolean able) {
        // true maps to VERBOSE (2), which lets every priority through; false restores the silent
        // default of 99.
        setLogLevel(able ? Log.VERBOSE : 99);
    }

    public static void setLogLevel(int logLevel) {
        LogUtils.logLevel = logLevel;
    }

    public static void saveCrashToFile(Throwable ex, Context context) {
        // A crash file is written only when the level is exactly -1; any other value, VERBOSE
        // included, returns here.
        if (logLevel != -1) {
            return;
        }
        String logStr = collectCrashLog(ex);
        // With a null context the file goes to the shared external storage root, otherwise to the
        // app's own external files directory.
        File dir = context == null ? Environment.getExternalStorageDirectory() : context.getExternalFilesDir(null);
        // The name has one-second resolution, so two crashes in the same second share a name, and
        // the later write replaces the earlier file.
        String time = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.getDefault()).format(System.currentTimeMillis());
        File file = new File(dir, time + ".crash");
        writeExMessageToFile(logStr, file);
    }

    public static void v(String tag, String format, Object... args) {
        println(Log.VERBOSE, tag, format, args);
    }

    public static void d(String tag, String format, Object... args) {
        println(Log.DEBUG, tag, format, args);
    }

    public static void i(String tag, String format, Object... args) {
        println(Log.INFO, tag, format, args);
    }

    public static void w(String tag, String format, Object... args) {
        println(Log.WARN, tag, format, args);
    }

    public static void e(String tag, String format, Object... args) {
        println(Log.ERROR, tag, format, args);
    }

    private static void println(int logLevel, String tag, String format, Object... args) {
        // Example: with a threshold of 4 (INFO), VERBOSE (2) and DEBUG (3) are dropped, while WARN
        // (5) is printed.
        if (logLevel < LogUtils.logLevel) {
            return;
        }
        // Without args the text is logged verbatim, so a literal % needs no escaping and cannot
        // make String.format throw.
        if (args == null || args.length == 0) {
            Log.println(logLevel, tag, format);
        } else {
            Log.println(logLevel, tag, String.format(format, args));
        }
    }

    private static String collectCrashLog(Throwable ex) {
        // Null means the writer path threw; the manual walk below is then tried.
        String exMessage = tryCollectMessageByWrite(ex);
        if (exMessage == null) {
            exMessage = tryCollectMessageByEx(ex);
        }
        if (exMessage == null) {
            return "Can't collect crash log !";
        }
        String versionInfo = "Version Name : [" + BuildConfig.VERSION_NAME + "]\n"
                + "Version Code : [" + BuildConfig.VERSION_CODE + "]\n";
        return versionInfo + "Crash Info : \n" + exMessage;
    }

    private static String tryCollectMessageByWrite(Throwable ex) {
        String exMessage = null;
        try {
            Writer writer = new StringWriter();
            PrintWriter pw = new PrintWriter(writer);
            ex.printStackTrace(pw);
            // 依次打印 cause 链
            Throwable cause = ex.getCause();
            while (cause != null) {
                cause.printStackTrace(pw);
                cause = cause.getCause();
            }
            pw.close();
            exMessage = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exMessage;
    }

    private static String tryCollectMessageByEx(Throwable ex) {
        String exMessage = null;
        try {
            StringBuilder msgBuild = new StringBuilder();
            Throwable cause = ex;
            while (cause != null) {
                msgBuild.append(cause.toString()).append('\n');
                StackTraceElement[] stackTrace = cause.getStackTrace();
                for (StackTraceElement element : stackTrace) {
                    msgBuild.append(element).append('\n');
                }
                cause = cause.getCause();
            }
            exMessage = msgBuild.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exMessage;
    }

    private static void writeExMessageToFile(String exMessage, File file) {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(exMessage.getBytes());
            fos.flush();
        } catch (Exception e) {
            // Write failures are only printed; the caller gets no signal.
            e.printStackTrace();
        }
    }
}
