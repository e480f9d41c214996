/*
 * Stand-in for com.valneno.sdkoffer.SA of the QuMi ad/offer-wall SDK (not rebuilt; calls no ad
 * network; awards no points on its own).
 * AdIdCache's key/value cache with ints and longs too. A missing long reads
 * as 1111111111, the value PRT treats as "not recorded"; a missing int reads as 0.
 */
package com.valneno.sdkoffer;

import android.content.Context;

public class SA extends AdIdCache {

	public SA(Context context, String name) {
		super(context, name);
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
