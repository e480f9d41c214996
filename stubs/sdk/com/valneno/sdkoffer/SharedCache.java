/*
 * Stand-in for com.valneno.sdkoffer.SharedCache of the QuMi ad/offer-wall SDK (not rebuilt; calls no ad
 * network; awards no points on its own).
 * A key/value cache kept in the SharedPreferences file of the given name.
 */
package com.valneno.sdkoffer;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedCache {

	private SharedPreferences prefs;

	public SharedCache(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public void putValue(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}
}
