/*
 * Stand-in for com.valneno.sdkoffer.HttpRequester of the QuMi ad/offer-wall SDK (not rebuilt; calls no ad
 * network; awards no points on its own).
 */
package com.valneno.sdkoffer;

public class HttpRequester {

	/**
	 * Stand-in: the ad network is not called, so there is never a response.
	 */
	public static String connectToURL(String url, String params) {
		return null;
	}
}
