/*
 * Central logger: each message is prefixed with its component tag and written to logcat under one
 * shared tag, and is also forwarded to an optional test listener. Verbose output reaches logcat
 * only when enabled, but the listener receives every level regardless of that switch.
 */
package com.jaltevia.sdk;

import android.util.Log;

// Global log Class
public class AppLog {
    private static boolean mEnableErrorOrWarning = true; // enable error & warning;
    private static boolean mEnableVerbose = false;
    private static final String GTAG = "JalteViaSDK";
    /**
     * Static, so one listener receives entries from every caller in the process; null turns
     * forwarding off.
     */
    private static ISDKTestEvents sNotifyIf = null;

    public static void setEventListener(ISDKTestEvents notify) {
        sNotifyIf = notify;
    }

    public static void setEnableVerbose(boolean val) {
        mEnableVerbose = val;
    }

    public static void v(String tag, String msg)
    {
        if (mEnableVerbose)
            Log.v(GTAG, "[" + tag + "] " + msg);

        if (sNotifyIf != null)
            sNotifyIf.logSDKInternalVerbose(ISDKTestEvents.LOG_ENTRY_INTERNAL,  "[" + tag + "] " + msg);
    }

// Variant which allow you to set logging level.
// Useful for splitting standard logcat from events & http logging
    public static void v(int level, String tag, String msg)
    {
        // Same as the two-argument form, except the caller picks the layer value passed to the
        // listener, such as LOG_ENTRY_HTTP.
        if (mEnableVerbose)
            Log.v(GTAG, "[" + tag + "] " + msg);

        if (sNotifyIf != null)
            sNotifyIf.logSDKInternalVerbose(level, "[" + tag + "] " + msg);
    }


    public static void w(String tag, String msg) {
        if (mEnableErrorOrWarning)
          Log.w(GTAG, "[" + tag + "] " + msg);

        // Warnings and errors are both forwarded as public entries, so the listener cannot tell
        // them apart.
        if (sNotifyIf != null)
            sNotifyIf.logSDKPublic( "[" + tag + "] " + msg);
    }

    public static void e(String tag, String msg) {
        if (mEnableErrorOrWarning)
            Log.e(GTAG, "[" + tag + "] " + msg);

        if (sNotifyIf != null)
            sNotifyIf.logSDKPublic( "[" + tag + "] " + msg);
    }
}
