/*
 * Stand-in for com.valneno.sdkoffer.PopUpAdDialog of the QuMi ad/offer-wall SDK (not rebuilt; calls no ad
 * network; awards no points on its own).
 * The dialog has no content.
 */
package com.valneno.sdkoffer;

import android.app.Dialog;
import android.content.Context;

public class PopUpAdDialog extends Dialog {

	public PopUpAdDialog(Context context, int theme) {
		super(context, theme);
	}
}
