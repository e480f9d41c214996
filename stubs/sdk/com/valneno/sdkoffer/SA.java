/*
 * Stand-in for com.valneno.sdkoffer.SA of the QuMi ad/offer-wall SDK (not rebuilt; calls no ad
 * network; awards no points on its own).
 * A key/value cache kept in the SharedPreferences file of the given name. A missing long reads
 * as 1111111111, the value PRT treats as "not recorded"; a missing int reads as 0.
 */
package com.valneno.sdkoffer;

import android.content.Context;
import android.content.SharedPreferences;

public class SA {

	private SharedPreferences prefs;

	public SA(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getValue(String key) {
		return prefs.getString(key, null);
	}

	public int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public long getLong(String key) {
		return prefs.getLong(key, 1111111111L);
	}

	public void putLong(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}
}
