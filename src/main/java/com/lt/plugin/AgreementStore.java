/*
 * Builds the {"code", "message"} JSON result handed to a ResultCallback. Stores the consent flag
 * as a boolean in the private "plugin_agreement" SharedPreferences, and reads it back with false
 * as the default before any write.
 */
package com.lt.plugin;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends results to the host and keeps the consent flag across runs.
 */
public class AgreementStore {
    private static final String PREFS = "plugin_agreement";
    private static final String KEY_AGREED = "agreed";

    public static void sendResult(int code, String message, ResultCallback callback) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The callback still runs if a put failed, carrying whatever fields were set before the
        // failure.
        callback.callback(result);
    }

    public static void setAgreed(Context context, boolean agreed) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so an isAgreed call right after sees the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AGREED, agreed).apply();
    }

    public static boolean isAgreed(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AGREED, false);
    }
}
