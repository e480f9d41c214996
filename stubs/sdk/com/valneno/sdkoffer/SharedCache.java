/*
 * Stand-in for com.valneno.sdkoffer.SharedCache of the QuMi ad/offer-wall SDK (not rebuilt; calls no ad
 * network; awards no points on its own).
 * The same key/value cache as SA.
 */
package com.valneno.sdkoffer;

import android.content.Context;

public class SharedCache extends SA {

	public SharedCache(Context context, String name) {
		super(context, name);
	}
}
