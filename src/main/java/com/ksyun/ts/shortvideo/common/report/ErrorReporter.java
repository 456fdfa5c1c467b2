package com.ksyun.ts.shortvideo.common.report;

import android.content.Context;

import com.ksyun.ts.shortvideo.common.util.KLog;

/**
 * Records the SDK's notable failures: each report is logged with its code and message.
 */
public class ErrorReporter {
    private static final String TAG = ErrorReporter.class.getName();
    private static ErrorReporter instance;

    private ErrorReporter(Context context) {
    }

    public static synchronized ErrorReporter getInstance(Context context) {
        if (instance == null) {
            instance = new ErrorReporter(context);
        }
        return instance;
    }

    public void report(int code, String message) {
        KLog.e(TAG, "error code:" + code + ", message:" + message);
    }
}
