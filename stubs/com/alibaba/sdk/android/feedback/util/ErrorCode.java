package com.alibaba.sdk.android.feedback.util;

/**
 * Stand-in for the Alibaba feedback SDK's error codes.
 */
public enum ErrorCode {
    SERVICE_UNAVAILABLE
}
