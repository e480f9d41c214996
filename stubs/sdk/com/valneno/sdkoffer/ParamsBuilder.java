/*
 * Stand-in for com.valneno.sdkoffer.ParamsBuilder of the QuMi ad/offer-wall SDK (not rebuilt; calls no ad
 * network; awards no points on its own).
 */
package com.valneno.sdkoffer;

import android.content.Context;

public class ParamsBuilder {

	private static String appid;
	private static String appsec;

	/**
	 * Only records the ids; no request is sent.
	 */
	public static void requestQuMiConnect(Context context, String appid, String appsec) {
		ParamsBuilder.appid = appid;
		ParamsBuilder.appsec = appsec;
	}

	/**
	 * Built from the recorded id; "" before any connect.
	 */
	public static String getURLParams() {
		if (appid == null) {
			return "";
		}
		return "app_id=" + appid;
	}
}
