/*
 * Stand-in for com.valneno.sdkoffer.QuMiActivity of the QuMi ad/offer-wall SDK (not rebuilt; calls no ad
 * network; awards no points on its own).
 * Shows nothing and finishes at once.
 */
package com.valneno.sdkoffer;

import android.app.Activity;
import android.os.Bundle;

public class QuMiActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
