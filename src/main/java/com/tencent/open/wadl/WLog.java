/*
 * Thin static wrappers over android.util.Log: i, d and e forward to the matching Log call, info,
 * error and exception forward to i or e, and log clamps any priority into Log's range before
 * printing.
 */
package com.tencent.open.wadl;

import android.util.Log;

/**
 * The download service's logger: each name writes one line to the Android log at its level.
 * log(tag, level, msg) takes an android.util.Log priority; values above ASSERT print as ASSERT.
 */
public class WLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void info(String tag, String msg, Throwable tr) {
        i(tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        e(tag, msg, tr);
    }

    public static void exception(String tag, String msg, Throwable tr) {
        // exception is only another name for e with a throwable, so it logs at error level.
        e(tag, msg, tr);
    }

    public static void log(String tag, int level, String msg) {
        // The level is clamped into VERBOSE..ASSERT (2..7): level 0 prints as VERBOSE, 4 stays
        // INFO and 9 prints as ASSERT, so println never receives an out-of-range priority.
        Log.println(Math.min(Math.max(level, Log.VERBOSE), Log.ASSERT), tag, msg);
    }
}
