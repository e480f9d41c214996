/*
 * Stand-in for com.valneno.sdkoffer.QuMiNotifier of the QuMi ad/offer-wall SDK (not rebuilt; calls no ad
 * network; awards no points on its own).
 */
package com.valneno.sdkoffer;

public interface QuMiNotifier {

	void getUpdatePoints(int pointTotal);

	void getUpdatePointsFailed(String errormessage);
}
