package com.umeng.socialize.media;

import android.content.Context;

/**
 * Stand-in for the umeng share SDK's image to share, here a drawable resource.
 */
public class UMImage {
    private int resourceId;

    public UMImage(Context context, int resourceId) {
        this.resourceId = resourceId;
    }
}
