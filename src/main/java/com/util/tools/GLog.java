/*
 * Thin static wrappers over android.util.Log at the verbose, debug, warn and error levels; only
 * verbose and debug have forms that take bytes.
 */
package com.util.tools;

import android.util.Log;

/**
 * Logging through android.util.Log. The forms that take bytes append them as hex and return the
 * text they logged.
 */
public final class GLog {
    private GLog() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    /**
     * Returns exactly the text passed to Log, the message plus the hex.
     */
    public static String v(String tag, String msg, byte[] data) {
        String text = withHex(msg, data);
        Log.v(tag, text);
        return text;
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static String d(String tag, String msg, byte[] data) {
        String text = withHex(msg, data);
        Log.d(tag, text);
        return text;
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Puts ": " between the message and the hex of the bytes, asking GTool for a space between
     * bytes.
     */
    private static String withHex(String msg, byte[] data) {
        return msg + ": " + GTool.bytesToHexString(data, " ");
    }
}
