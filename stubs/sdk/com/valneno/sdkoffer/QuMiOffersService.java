/*
 * Stand-in for com.valneno.sdkoffer.QuMiOffersService of the QuMi ad/offer-wall SDK (not rebuilt; calls no ad
 * network; awards no points on its own).
 * Points are a static total starting at 0; only awardQmMiPoints (called by a test through
 * QuMiOfConnect.awardPoints) adds to it.
 */
package com.valneno.sdkoffer;

import android.content.Context;

public class QuMiOffersService {

	private static int points = 0;
	private static QuMiNotifier offersNotifier;

	public QuMiOffersService(Context context) {
	}

	/**
	 * Records the notifier as the wall being shown and reports the current total to it. Showing
	 * awards nothing.
	 */
	public void showOffers(QuMiNotifier notifier) {
		offersNotifier = notifier;
		notifier.getUpdatePoints(points);
	}

	public void showpoints(QuMiNotifier notifier) {
		notifier.getUpdatePoints(points);
	}

	public static int showpoints() {
		return points;
	}

	public void awardQmMiPoints(QuMiNotifier notifier, int amount) {
		points += amount;
		notifier.getUpdatePoints(points);
	}

	public void spendQmMiPoints(QuMiNotifier notifier, int amount) {
		if (amount > points) {
			notifier.getUpdatePointsFailed("积分不足");
			return;
		}
		points -= amount;
		notifier.getUpdatePoints(points);
	}

	/**
	 * For tests: the notifier passed to the last showOffers, or null if the wall was never shown.
	 */
	public static QuMiNotifier getOffersNotifier() {
		return offersNotifier;
	}
}
