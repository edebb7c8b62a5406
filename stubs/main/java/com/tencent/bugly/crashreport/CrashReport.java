/*
 * Plain stand-in for the Bugly crash-report SDK. The real one sends reports to its maker's
 * servers, which this build must not reach, so this one only logs that it was started.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    private static final String TAG = "CrashReport";

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.i(TAG, "initCrashReport called (stand-in, nothing is reported)");
    }
}
