/*
 * Stand-in for com.valneno.sdkoffer.QL of the QuMi ad/offer-wall SDK (not rebuilt; calls no ad
 * network; awards no points on its own).
 */
package com.valneno.sdkoffer;

import android.util.Log;

public class QL {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
