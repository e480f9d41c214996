/*
 * Stand-in for com.valneno.sdkoffer.BCC of the QuMi ad/offer-wall SDK (not rebuilt; calls no ad
 * network; awards no points on its own).
 */
package com.valneno.sdkoffer;

public class BCC {

	/**
	 * Built from the ids QuMiConnectRequester recorded; "" before any connect.
	 */
	public static String getURLParams() {
		if (QuMiConnectRequester.appid == null) {
			return "";
		}
		String params = "app_id=" + QuMiConnectRequester.appid;
		if (QuMiConnectRequester.channel != null) {
			params += "&channel=" + QuMiConnectRequester.channel;
		}
		return params;
	}
}
