package com.lt.plugin;

import org.json.JSONObject;

/**
 * Handed in by the host app; receives each method's result as {"code": int, "message": String}.
 */
public interface ResultCallback extends Callback<JSONObject> {
}
