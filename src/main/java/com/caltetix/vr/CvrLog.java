/*
 * Filters and tags Android log output for the SDK, and can copy logcat into a small set of files.
 * Each of v, d, i, w and e writes only when the shared LOG_LEVEL threshold is at or below its own
 * level, and prefixes the tag with "v", the SDK version and a dash. SetLevel moves that threshold
 * in both Java and the native library loaded here. saveLocaltionFile starts at most one logcat
 * process writing to a timestamped file, and release ends it so a later call can start another.
 */
package com.caltetix.vr;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class CvrLog {
    /**
     * These match the priority values of android.util.Log, so a lower number means more verbose; a
     * call logs when LOG_LEVEL is less than or equal to its own constant.
     */
    public final static int VERBOSE = 2;
    public final static int DEBUG = 3;
    public final static int INFO = 4;
    public final static int WARN = 5;
    public final static int ERROR = 6;

    /**
     * Public and static, so assigning it directly changes only the Java filter, while SetLevel
     * also updates native code. With the default INFO, v and d print nothing.
     */
    public static int LOG_LEVEL = INFO;
    
    private static final String CVR_VERSION = "v"+ CvrFinalDefine.VERSION+"-";

    static {
        System.loadLibrary("CyberVRPlayerSDK");
    }

    private static native void NativeSetLevel(int level);

    public static void SetLevel(int level) {
        LOG_LEVEL = level;
        // Sets the Java and native thresholds together so both sides filter at the same level.
        NativeSetLevel(level);
    }

    public static int v(String tag, String msg) {
        if (LOG_LEVEL <= VERBOSE) {
            // Verbose messages are emitted at info priority through Log.i, so logcat shows them as
            // info lines.
            return Log.i(CVR_VERSION+tag, msg);
        }
        // Returns what Log returns, or 0 when the message is filtered out.
        return 0;
    }

    public static int d(String tag, String msg) {
        if (LOG_LEVEL <= DEBUG) {
            // Debug messages are also written through Log.i at info priority.
            return Log.i(CVR_VERSION+tag, msg);
        }
        return 0;
    }

    public static int i(String tag, String msg) {
        if (LOG_LEVEL <= INFO) {
            return Log.i(CVR_VERSION+tag, msg);
        }
        return 0;
    }

    public static int w(String tag, String msg) {
        if (LOG_LEVEL <= WARN) {
            return Log.w(CVR_VERSION+tag, msg);
        }
        return 0;
    }

    public static int e(String tag, String msg) {
        if (LOG_LEVEL <= ERROR) {
            return Log.e(CVR_VERSION+tag, msg);
        }
        return 0;
    }

    /**
     * The running logcat child process; a non-null value makes saveLocaltionFile return early, so
     * only one such process is started at a time.
     */
    private static Process logSubProcess = null;

    @Deprecated
    public static void saveLocaltionFile(Context context) {
        if (logSubProcess != null) {
            return;
        }

        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            // The file name is a 14-digit timestamp followed by "_log.txt", so the cleanup below
            // can read each file's age back from the first 14 characters of its name.
            File path = new File(context.getExternalCacheDir(), simpleDateFormat.format(new Date()) + "_log.txt");

            // 最多可以生成4个日志文件
            File[] files = path.getParentFile().listFiles();
            List<File> logFileList = new ArrayList<File>();

            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().contains("_log.txt")) {
                    logFileList.add(files[i]);
                }
            }

            // Once four or more log files exist, exactly one file, the oldest, is deleted before
            // the new one is started.
            if (logFileList.size() >= 4) {
                // Assumes every name that contains "_log.txt" starts with 14 digits; otherwise
                // parseLong throws, and the outer catch skips both the deletion and the logcat
                // start.
                long minFileValue = Long.parseLong(logFileList.get(0).getName().substring(0, 14));
                long nextFileVlue;

                // The list element at index 0 is always the current minimum, and each pass drops
                // the larger of elements 0 and 1. With prefixes 5, 3, 7, 4: 3 < 5, so 5 is
                // dropped; then 7 and 4 are each dropped as not less than 3, which leaves the file
                // with prefix 3 to delete.
                while (logFileList.size() >= 2) {
                    nextFileVlue = Long.parseLong(logFileList.get(1).getName().substring(0, 14));
                    if (nextFileVlue < minFileValue) {
                        minFileValue = nextFileVlue;
                        logFileList.remove(0);
                    } else {
                        logFileList.remove(1);
                    }
                }

                logFileList.get(0).delete();
            }

            i("CvrLog", path.getPath());
            // logcat -f writes the device log into the new file until release destroys the
            // process.
            logSubProcess = Runtime.getRuntime().exec("logcat -v threadtime -f " + path.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    static void release() {
        // CvrPlayer.Cyber_Stop calls this method; setting the field to null lets a later
        // saveLocaltionFile start a fresh process.
        if (logSubProcess != null) {
            logSubProcess.destroy();
            logSubProcess = null;
        }
    }
}
