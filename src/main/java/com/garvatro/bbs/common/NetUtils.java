package com.garvatro.bbs.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garvatro.bbs.BaseApplication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network helpers that open an HttpURLConnection with this class's timeouts and ask
 * ConnectivityManager whether an active network is connected. The timeouts are public and mutable,
 * and a change applies only to connections opened after it.
 */
public final class NetUtils {
	public static int CONNECT_TIMEOUT = 15000;
	public static int READ_TIMEOUT = 30000;

	/**
	 * 打开连接，地址错误时返回 null
	 */
	public static HttpURLConnection getConncetion(String url) {
		HttpURLConnection con = null;
		try {
			// openConnection does not contact the server yet, so the timeouts set next cover the
			// later connect and reads. A malformed URL is an IOException and ends in null.
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(CONNECT_TIMEOUT);
			con.setReadTimeout(READ_TIMEOUT);
		} catch (IOException e) {
			con = null;
		}
		return con;
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) BaseApplication.getInst()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
