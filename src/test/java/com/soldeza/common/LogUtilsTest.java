/*
 * Checks LogUtils through what ShadowLog records: messages below the set level are dropped,
 * logAble turns all output off and on, and saveCrashToFile writes a .crash file to the external
 * files directory only at level -1. Each test sets the static level itself before logging.
 */
package com.soldeza.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {

    private static final String TAG = "LogUtilsTest";

    /**
     * Renders each entry recorded for TAG as its priority and message, so "info 2" logged at INFO
     * becomes "4 info 2".
     */
    private static String[] logged() {
        return ShadowLog.getLogsForTag(TAG).stream().map(log -> log.type + " " + log.msg).toArray(String[]::new);
    }

    @Test
    public void logsAtAndAboveTheLevelOnly() {
        LogUtils.setLogLevel(Log.INFO);
        LogUtils.v(TAG, "verbose");
        LogUtils.d(TAG, "debug %d", 1);
        LogUtils.i(TAG, "info %d", 2);
        LogUtils.w(TAG, "warn %s", "100%");
        // The expected text keeps "100%" as written, so a message given without arguments is not
        // passed through a formatter.
        LogUtils.e(TAG, "error 100%");
        assertArrayEquals(new String[]{Log.INFO + " info 2", Log.WARN + " warn 100%", Log.ERROR + " error 100%"}, logged());

        LogUtils.logAble(false);
        LogUtils.e(TAG, "hidden");
        LogUtils.logAble(true);
        LogUtils.v(TAG, "shown");
        // The level is still INFO, yet the VERBOSE message must show, so logAble(true) opens every
        // level again. Index 3 and a length of 4 also prove that the error logged while disabled
        // was dropped.
        assertEquals(Log.VERBOSE + " shown", logged()[3]);
        assertEquals(4, logged().length);
    }

    @Test
    public void crashIsSavedOnlyAtLevelMinusOne() throws IOException {
        Application context = RuntimeEnvironment.getApplication();
        Throwable crash = new IllegalStateException("boom", new IOException("disk gone"));
        LogUtils.setLogLevel(Log.VERBOSE);
        LogUtils.saveCrashToFile(crash, context);
        File[] files = context.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".crash"));
        assertEquals(0, files.length);

        LogUtils.setLogLevel(-1);
        LogUtils.saveCrashToFile(crash, context);
        files = context.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".crash"));
        assertEquals(1, files.length);
        String log = new String(Files.readAllBytes(files[0].toPath()));
        // The report must begin with the version line and carry the messages of both the exception
        // and its cause.
        assertTrue(log, log.startsWith("Version Name : [1.3.8]") && log.contains("boom") && log.contains("disk gone"));
    }
}
