/*
 * Dialog whose single-context constructor adds a 480 by 75 view drawn with arrow_down; tapping it
 * dismisses the pop-up held by QuMiConnect through canceldialog. The other two constructors only
 * pass their arguments to Dialog and log, adding no content.
 */
package com.valneno.sdkoffer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.garvatro.bbs.R;

public class QuMiDialog extends Dialog {
   private View adView;
	public QuMiDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		Log.i("MprivateDialog", "3");
	}

	public QuMiDialog(Context context, int theme) {
		super(context, theme);
		Log.i("MprivateDialog", "2");
	}
	
	public QuMiDialog(Context context) {
		super(context);
		Log.i("MprivateDialog", "1");
		adView = new View(context);
		adView.setBackgroundResource(R.drawable.arrow_down);
		adView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Log.i("5555", "33333333333");
				// Needs QuMiConnect to have created a pop-up dialog already, or canceldialog
				// throws.
				QuMiConnect.canceldialog();
			}
			
		});
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(480, 75);
		this.addContentView(adView, layoutParams);
	}
	
}
