/*
 * Sends every log call through one static level check, so a single setLevel call changes what all
 * callers in the process print.
 */
package com.pili.pldroid.player.common;

import android.util.Log;

/**
 * The library's log over android.util.Log: d, i and e print at debug, info and error priority.
 */
public class Logger {

    /**
     * The top android.util.Log priority.
     */
    public static final int ASSERT = Log.ASSERT;

    /**
     * Shared static state. VERBOSE lets d, i and e all print, while ASSERT silences all three
     * because each prints below it.
     */
    private static int level = Log.VERBOSE;

    /**
     * Sets the lowest android.util.Log priority that is printed.
     */
    public static void setLevel(int logLevel) {
        level = logLevel;
    }

    public static void d(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void e(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    private static void print(int priority, String tag, String msg) {
        if (priority >= level) {
            Log.println(priority, tag, msg);
        }
    }
}
