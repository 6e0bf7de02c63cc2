package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the umeng share SDK's entry point, which no registry serves. Sharing here never
 * leaves the app (see ShareAction), so no share result ever comes back to onActivityResult.
 */
public class UMShareAPI {
    private static UMShareAPI instance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
