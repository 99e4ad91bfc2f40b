package com.elsario;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the user's values (number, userpin, the pending push message) across runs. A key that was
 * never saved reads as the string "empty".
 */
public class DataStorage {

    private static final String PREFERENCES = "com.elsario.data";

    private SharedPreferences preferences;

    public DataStorage(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getData(String key) {
        return preferences.getString(key, "empty");
    }

    public void saveData(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
