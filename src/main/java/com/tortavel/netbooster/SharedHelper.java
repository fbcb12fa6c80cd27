package com.tortavel.netbooster;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored int values, such as ads_remove. A value never stored reads as 0.
 */
public class SharedHelper {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("netbooster", Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key) {
        return preferences(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }
}
