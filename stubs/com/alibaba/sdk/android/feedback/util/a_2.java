package com.alibaba.sdk.android.feedback.util;

import android.content.Context;

/**
 * Stand-in for the Alibaba feedback SDK's error callback, which no registry serves.
 */
public interface a_2 {
    void a(Context context, String message, ErrorCode errorCode);
}
