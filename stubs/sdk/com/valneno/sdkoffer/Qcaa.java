/*
 * Stand-in for com.valneno.sdkoffer.Qcaa of the QuMi ad/offer-wall SDK (not rebuilt; calls no ad
 * network; awards no points on its own).
 * The download thread downloads nothing; it only logs.
 */
package com.valneno.sdkoffer;

import android.content.Context;
import android.util.Log;

public class Qcaa extends Thread {

	private String url;
	private String appName;

	public Qcaa(Context context, String url, int id, String appName, String packageName, String trackId) {
		this.url = url;
		this.appName = appName;
	}

	@Override
	public void run() {
		Log.i("Qcaa", "不下载: " + appName + " " + url);
	}
}
