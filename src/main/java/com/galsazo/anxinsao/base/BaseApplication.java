/*
 * On process start, registers the share platforms and initialises UMShareAPI. It then adds two
 * FeedbackAPI callbacks that only write debug log lines, and finally initialises FeedbackAPI with
 * AppConstants.FEEDBACK_APP_ID. Both callbacks are registered before FeedbackAPI.init is called.
 */
package com.galsazo.anxinsao.base;

import android.app.Application;
import android.content.Context;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.feedback.util.ErrorCode;
import com.alibaba.sdk.android.feedback.util.a_2;
import com.galsazo.anxinsao.history.ShareHelper;
import com.umeng.socialize.UMShareAPI;

import java.util.concurrent.Callable;

public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ShareHelper.initPlatforms(this);
        UMShareAPI.get(this);
        // The override logs only the message string; the error code is ignored.
        FeedbackAPI.addErrorCallback(new a_2() {
            @Override
            public void a(Context context, String s, ErrorCode errorcode) {
                Logger.debug("feedback api", "error! Msg : " + s);
            }
        });
        // Leave callback: logs the event and returns null, with no further effect.
        FeedbackAPI.addLeaveCallback(new Callable() {
            @Override
            public Object call() throws Exception {
                Logger.debug("feedback api", "custom leave callback");
                return null;
            }
        });
        FeedbackAPI.init(this, AppConstants.FEEDBACK_APP_ID);
    }
}
