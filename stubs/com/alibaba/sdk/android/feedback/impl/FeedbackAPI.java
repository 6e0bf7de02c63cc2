package com.alibaba.sdk.android.feedback.impl;

import android.content.Context;

import com.alibaba.sdk.android.feedback.util.ErrorCode;
import com.alibaba.sdk.android.feedback.util.a_2;

import java.util.concurrent.Callable;

/**
 * Stand-in for the Alibaba feedback SDK, which no registry serves. There is no feedback service
 * here, so openFeedbackActivity opens nothing and reports that through the error callback.
 */
public class FeedbackAPI {
    private static Context context;
    private static a_2 errorCallback;
    private static Callable leaveCallback;

    public static void addErrorCallback(a_2 callback) {
        errorCallback = callback;
    }

    public static void addLeaveCallback(Callable callback) {
        leaveCallback = callback;
    }

    public static void init(Context appContext, String appKey) {
        context = appContext;
    }

    public static void openFeedbackActivity() {
        if (errorCallback != null) {
            errorCallback.a(context, "no feedback service", ErrorCode.SERVICE_UNAVAILABLE);
        }
    }
}
