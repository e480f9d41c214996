/*
 * Stand-in for com.valneno.sdkoffer.BS of the QuMi ad/offer-wall SDK (not rebuilt; calls no ad
 * network; awards no points on its own).
 * The same key/value cache as AdIdCache.
 */
package com.valneno.sdkoffer;

import android.content.Context;

public class BS extends AdIdCache {

	public BS(Context context, String name) {
		super(context, name);
	}
}
