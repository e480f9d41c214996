/*
 * Stand-in for com.nd.dianjin.listener.AppActivatedListener of the DianJin ad/offer-wall SDK
 * (not rebuilt; calls no ad network; awards no points on its own).
 */
package com.nd.dianjin.listener;

public interface AppActivatedListener {

	void onAppActivatedResponse(int responseCode, Float money);
}
