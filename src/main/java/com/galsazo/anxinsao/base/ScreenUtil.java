/*
 * Returns the default display size in pixels; it is measured on the first call and cached in a
 * static Point for the life of the process.
 */
package com.galsazo.anxinsao.base;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtil {
    private static Point cachedSize = null;

    public static Point getScreenSize(Context context) {
        // The first measurement is returned even after rotation or for another context. Every
        // caller receives the same Point object, so changing it changes later results.
        if(cachedSize != null)
            return cachedSize;

        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        cachedSize = new Point();
        display.getSize(cachedSize);

        return cachedSize;
    }
}
