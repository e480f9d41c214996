/*
 * Stand-in for com.valneno.sdkoffer.QumiDisplayAd of the QuMi ad/offer-wall SDK (not rebuilt; calls no ad
 * network; awards no points on its own).
 * There are no ads, so every request is answered as failed.
 */
package com.valneno.sdkoffer;

import android.content.Context;

public class QumiDisplayAd {

	public QumiDisplayAd(Context context) {
	}

	public void getDisplayAd(DisplayAdNotifier notifier) {
		notifier.getDisplayAdResponseFailed("没有广告");
	}
}
