/*
 * Stand-in for com.valneno.sdkoffer.MILog of the QuMi ad/offer-wall SDK (not rebuilt; calls no ad
 * network; awards no points on its own).
 */
package com.valneno.sdkoffer;

import android.util.Log;

public class MILog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
