/*
 * Reads an optional typed field from a JSONObject. It returns defaultValue when the key is absent
 * or when the getter throws JSONException because the value cannot be converted.
 */
package com.valnozo.toolcore.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	/**
	 * Reads through getDouble and narrows the result to float.
	 */
	public static float optFloat(String name, JSONObject json, float defaultValue) {
		try {
			if (json.has(name))
				return (float)json.getDouble(name);
		} catch (JSONException ignored) {
		}
		return defaultValue;
	}

	public static String optString(String name, JSONObject json, String defaultValue) {
		try {
			if (json.has(name))
				return json.getString(name);
		} catch (JSONException e) {
		}
		return defaultValue;
	}

	public static long optLong(String name, JSONObject json, long defaultValue) {
		try {
			if (json.has(name))
				return json.getLong(name);
		} catch (JSONException e) {
		}
		return defaultValue;
	}

	public static int optInt(String name, JSONObject json, int defaultValue) {
		try {
			if (json.has(name))
				return json.getInt(name);
		} catch (JSONException e) {
		}
		return defaultValue;
	}
}
