/*
 * Stand-in for com.valneno.sdkoffer.AdIdCache of the QuMi ad/offer-wall SDK (not rebuilt; calls no ad
 * network; awards no points on its own).
 * A key/value cache kept in the SharedPreferences file of the given name.
 */
package com.valneno.sdkoffer;

import android.content.Context;
import android.content.SharedPreferences;

public class AdIdCache {

	protected SharedPreferences prefs;

	public AdIdCache(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getValue(String key) {
		return prefs.getString(key, null);
	}

	public void putValue(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}
}
