/*
 * Wraps android.util.Log behind a master switch plus one switch per level. A message is written
 * only when both the master switch and its level's switch are on. All switches are static and
 * start true, so a setter affects every caller in the process. Every logging method returns Log's
 * result, or 0 when the message is suppressed.
 */
package com.galsazo.anxinsao.base;

import android.util.Log;

/**
 * Utility class for logging
 */
public final class Logger {
    private static boolean enabled = true;

    private static boolean debugEnabled = true;
    private static boolean verboseEnabled = true;
    private static boolean infoEnabled = true;
    private static boolean warnEnabled = true;
    private static boolean errorEnabled = true;

    /**
     * Turning the master switch off silences every level but leaves the per-level flags unchanged,
     * so turning it back on restores their earlier settings.
     */
    public static void setEnabled(boolean state) {
        enabled = state;
    }

    public static void setDebugEnabled(boolean state) {
        debugEnabled = state;
    }

    public static void setVerboseEnabled(boolean state) {
        verboseEnabled = state;
    }

    public static void setInfoEnabled(boolean state) {
        infoEnabled = state;
    }

    public static void setWarnEnabled(boolean state) {
        warnEnabled = state;
    }

    public static void setErrorEnabled(boolean state) {
        errorEnabled = state;
    }

    /**
     * Reports the master switch only, not the per-level flags.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Log.d returns the number of bytes written, so the result is 0 both when the message is
     * suppressed and when nothing was written.
     */
    public static int debug(String tag, String msg) {
        return (enabled && debugEnabled) ? Log.d(tag, msg) : 0;
    }

    /**
     * Overloads that take a Throwable have Log append its stack trace to the message.
     */
    public static int debug(String tag, String msg, Throwable tr) {
        return (enabled && debugEnabled) ? Log.d(tag, msg, tr) : 0;
    }

    public static int info(String tag, String msg) {
        return (enabled && infoEnabled) ? Log.i(tag, msg) : 0;
    }

    public static int info(String tag, String msg, Throwable tr) {
        return (enabled && infoEnabled) ? Log.i(tag, msg, tr) : 0;
    }

    public static int verbose(String tag, String msg) {
        return (enabled && verboseEnabled) ? Log.v(tag, msg) : 0;
    }

    public static int verbose(String tag, String msg, Throwable tr) {
        return (enabled && verboseEnabled) ? Log.v(tag, msg, tr) : 0;
    }

    public static int warn(String tag, String msg) {
        return (enabled && warnEnabled) ? Log.w(tag, msg) : 0;
    }

    public static int warn(String tag, String msg, Throwable tr) {
        return (enabled && warnEnabled) ? Log.w(tag, msg, tr) : 0;
    }

    public static int error(String tag, String msg) {
        return (enabled && errorEnabled) ? Log.e(tag, msg) : 0;
    }

    public static int error(String tag, String msg, Throwable tr) {
        return (enabled && errorEnabled) ? Log.e(tag, msg, tr) : 0;
    }

}
