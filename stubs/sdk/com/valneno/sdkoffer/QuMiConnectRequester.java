/*
 * Stand-in for com.valneno.sdkoffer.QuMiConnectRequester of the QuMi ad/offer-wall SDK (not rebuilt; calls no ad
 * network; awards no points on its own).
 * No request is sent: the ids are only recorded and toreturn is set.
 */
package com.valneno.sdkoffer;

import android.content.Context;

public class QuMiConnectRequester {

	public static boolean toreturn = false;
	static String appid;
	static String appsec;
	static String channel;
	static String userName;

	public static void requestQuMiConnect(Context context, String appid, String appsec, String channel) {
		requestQuMiConnect(context, appid, appsec, channel, null);
	}

	public static void requestQuMiConnect(Context context, String appid, String appsec, String channel, String userName) {
		QuMiConnectRequester.appid = appid;
		QuMiConnectRequester.appsec = appsec;
		QuMiConnectRequester.channel = channel;
		QuMiConnectRequester.userName = userName;
		toreturn = true;
	}
}
