/*
 * Wraps an org.json JSONObject and forwards each typed getter. getJSONObject wraps the nested
 * object again, so chained lookups keep this interface.
 */
package com.garvatro.bbs.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject 的包装，缺少的键抛出 JSONException
 */
public class JSONObjectProxy {
	private JSONObject mObject;

	public JSONObjectProxy(String json) throws JSONException {
		mObject = new JSONObject(json);
	}

	public JSONObjectProxy(JSONObject object) {
		mObject = object;
	}

	public int getInt(String name) throws JSONException {
		return mObject.getInt(name);
	}

	public long getLong(String name) throws JSONException {
		return mObject.getLong(name);
	}

	public String getString(String name) throws JSONException {
		return mObject.getString(name);
	}

	public JSONArray getJSONArray(String name) throws JSONException {
		return mObject.getJSONArray(name);
	}

	/**
	 * Unlike the other getters, this never throws: a missing key, or a value that is not an array,
	 * gives null.
	 */
	public JSONArray getJSONArrayOrNull(String name) {
		return mObject.optJSONArray(name);
	}

	public JSONObjectProxy getJSONObject(String name) throws JSONException {
		return new JSONObjectProxy(mObject.getJSONObject(name));
	}
}
