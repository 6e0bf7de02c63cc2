/*
 * Three front-light modes read from the "preferences_front_light_mode" string, with OFF when the
 * key is absent.
 */
package com.galsazo.anxinsao.CaptureAndDecodeUtil;

import android.content.SharedPreferences;

public enum FrontLightMode {
  ON,
  AUTO,
  OFF;
  private static FrontLightMode parseMode(String modeString) {
    // A stored string naming no constant makes valueOf throw IllegalArgumentException.
    return modeString == null ? OFF : valueOf(modeString);
  }

  public static FrontLightMode fromPreferences(SharedPreferences sharedPrefs) {
    String modeString = sharedPrefs.getString("preferences_front_light_mode", OFF.toString());
    return parseMode(modeString);
  }
}
