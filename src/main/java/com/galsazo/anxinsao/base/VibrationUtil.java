package com.galsazo.anxinsao.base;

import android.content.Context;
import android.os.Vibrator;

public class VibrationUtil {

    /**
     * Vibrate several times in the specified pattern
     *
     * @param context
     * @param pattern
     * @param isRepeat
     */
    public static void vibratePattern(Context context, long[] pattern, boolean isRepeat) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, isRepeat ? 1 : -1);
    }

    /**
     * Vibrate for a specified time
     *
     * @param context
     * @param milliseconds
     */
    public static void vibrate(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    /**
     * Vibrate a short time (60ms)
     *
     * @param context
     */
    public static void vibrateShort(Context context) {
        VibrationUtil.vibrate(context, 60);
    }

    /**
     * Stop the vibration by starting an empty pattern
     *
     * @param context
     */
    public static void stopVibration(Context context) {
        VibrationUtil.vibratePattern(context, new long[]{}, false);
    }
}
