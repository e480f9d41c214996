/*
 * Stand-in for com.valneno.sdkoffer.DisplayAdNotifier of the QuMi ad/offer-wall SDK (not rebuilt; calls no ad
 * network; awards no points on its own).
 */
package com.valneno.sdkoffer;

public interface DisplayAdNotifier {

	void getDisplayAdResponseFailed(String error);
}
