package com.galsazo.anxinsao.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsazo.anxinsao.R;

import java.util.Set;

/**
 * SharedPreferences helper class
 *
 */
public class PreferencesHelper {
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Context context;

    public PreferencesHelper(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(context.getResources().getString(R.string.shared_preferences_base), Context.MODE_PRIVATE);
        this.editor = preferences.edit();
    }

    public PreferencesHelper(Context context, String preferencesName) {
        this.context = context;
        this.preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        this.editor = preferences.edit();
    }

    public PreferencesHelper(Context context, String preferencesName, int mode) {
        this.context = context;
        this.preferences = context.getSharedPreferences(preferencesName, mode);
        this.editor = preferences.edit();
    }

    /**
     * put a boolean value into preferences
     *
     * @param key
     * @param value
     */
    public void putBoolean(String key, Boolean value) {
        this.editor.putBoolean(key, value);
        this.editor.commit();
    }

    /**
     * put an int value into preferences
     *
     * @param key
     * @param value
     */
    public void putInt(String key, int value) {
        this.editor.putInt(key, value);
        this.editor.commit();
    }

    /**
     * put a float value into preferences
     *
     * @param key
     * @param value
     */
    public void putFloat(String key, float value) {
        this.editor.putFloat(key, value);
        this.editor.commit();
    }

    /**
     * put a long value into preferences
     *
     * @param key
     * @param value
     */
    public void putLong(String key, long value) {
        this.editor.putLong(key, value);
        this.editor.commit();
    }

    /**
     * put a String value into preferences
     *
     * @param key
     * @param value
     */
    public void putString(String key, String value) {
        this.editor.putString(key, value);
        this.editor.commit();
    }

    /**
     * put a Set<String> value into preferences
     *
     * @param key
     * @param value
     */
    public void putStringSet(String key, Set<String> value) {
        this.editor.putStringSet(key, value);
        this.editor.commit();
    }

    /**
     * read a boolean value from preferences
     *
     * @param key
     * @param defaultValue the default value if key not found
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return this.preferences.getBoolean(key, defaultValue);
    }

    /**
     * read an int value from preferences
     *
     * @param key
     * @param defaultValue the default value if key not found
     */
    public int getInt(String key, int defaultValue) {
        return this.preferences.getInt(key, defaultValue);
    }

    /**
     * read a float value from preferences
     *
     * @param key
     * @param defaultValue the default value if key not found
     */
    public float getFloat(String key, float defaultValue) {
        return this.preferences.getFloat(key, defaultValue);
    }

    /**
     * read a long value from preferences
     *
     * @param key
     * @param defaultValue the default value if key not found
     */
    public long getLong(String key, long defaultValue) {
        return this.preferences.getLong(key, defaultValue);
    }

    /**
     * read a String value from preferences
     *
     * @param key
     * @param defaultValue the default value if key not found
     */
    public String getString(String key, String defaultValue) {
        return this.preferences.getString(key, defaultValue);
    }

    /**
     * read a Set<String> value from preferences
     *
     * @param key
     * @param defaultValue the default value if key not found
     */
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        return this.preferences.getStringSet(key, defaultValue);
    }

    /**
     * remove an existing value from preferences
     *
     * @param key
     */
    public void remove(String key) {
        this.editor.remove(key);
        this.editor.commit();
    }

    /**
     * remove all values from preferences
     */
    public void clear() {
        this.editor.clear();
        this.editor.commit();
    }
}
