/*
 * Stand-in for com.valneno.sdkoffer.OL of the QuMi ad/offer-wall SDK (not rebuilt; calls no ad
 * network; awards no points on its own).
 */
package com.valneno.sdkoffer;

import android.util.Log;

public class OL {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
