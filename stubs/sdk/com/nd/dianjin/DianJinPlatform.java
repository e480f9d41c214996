/*
 * Stand-in for com.nd.dianjin.DianJinPlatform of the DianJin ad/offer-wall SDK (not rebuilt;
 * calls no ad network; awards no points on its own). State is kept in static fields. The wall
 * awards nothing by itself: only a test's own call to activateApp reports points.
 */
package com.nd.dianjin;

import android.content.Context;

import com.nd.dianjin.listener.AppActivatedListener;

public class DianJinPlatform {

	public enum DefaultAppType {
		APPLICATION
	}

	public enum Oriention {
		PORTRAIT
	}

	public enum OfferWallStyle {
		BROWN
	}

	private static boolean initialized = false;
	private static AppActivatedListener appActivatedListener;
	private static boolean offerWallShown = false;

	public static void initialize(Context context, int appId, String appKey) {
		initialized = true;
	}

	public static void hideDianJinFloatView(Context context) {
	}

	public static void setDefaultAppType(DefaultAppType type) {
	}

	/**
	 * Only records that the wall was asked for; nothing is shown and no points are awarded.
	 */
	public static void showOfferWall(Context context, Oriention oriention, OfferWallStyle style) {
		offerWallShown = true;
	}

	public static void setAppActivatedListener(AppActivatedListener listener) {
		appActivatedListener = listener;
	}

	public static void destroy() {
		appActivatedListener = null;
		initialized = false;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static boolean isOfferWallShown() {
		return offerWallShown;
	}

	/**
	 * For tests only: reports an activated app with response code 7 and the given amount to the
	 * listener, if one is set.
	 */
	public static void activateApp(float money) {
		if (appActivatedListener != null) {
			appActivatedListener.onAppActivatedResponse(7, money);
		}
	}
}
