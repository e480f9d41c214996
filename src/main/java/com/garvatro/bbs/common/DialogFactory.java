/*
 * Helpers that read screen metrics and build common dialogs: a non-cancellable loading dialog
 * sized from the screen width, a one-button notice, and OK or OK/Cancel prompts. Screen width
 * feeds the loading dialog's size; the prompt builders show their dialog right away and return it
 * so the caller can dismiss it.
 */
package com.garvatro.bbs.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.garvatro.bbs.R;

public class DialogFactory {

	public static int getScreenWidth(Context _context) {
		WindowManager wm = (WindowManager) _context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();// 得到屏幕尺寸
		return display.getWidth();// 屏幕宽度
	}

	public static int getScreenHeight(Context _context) {
		WindowManager wm = (WindowManager) _context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();// 得到屏幕尺寸
		return display.getHeight();// 屏幕高度
	}

	/**
	 * Any failure while reading metrics falls back to a density of 1.0.
	 */
	public static float getScreenDensity(Context _context) {
		try {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager manager = (WindowManager) _context
					.getSystemService(Context.WINDOW_SERVICE);
			manager.getDefaultDisplay().getMetrics(dm);
			return dm.density;
		} catch (Exception e) {
		}
		return 1.0f;
	}

	public static Dialog creatRequestDialog(Context _context, String title) {
		Dialog dialog = new Dialog(_context, R.style.dialog);
		// Touching outside does not close it, so the caller must dismiss it when the request ends.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_layout);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Sets the window width to 60 percent of the screen, e.g. 1080 pixels gives 648.
		lp.width = (int) (0.6 * getScreenWidth(_context)); // 宽度
		TextView titleTxtv = (TextView) dialog.findViewById(R.id.tvLoad);
		// A null or empty title falls back to a default sending message.
		if (title == null || title.length() == 0)
			titleTxtv.setText("正在发送请求...");
		else
			titleTxtv.setText(title);
		return dialog;
	}

	/**
	 * 显示提示框,只显示一个按钮
	 * 
	 * @param context
	 * @param title
	 * @param msg
	 */
	public static void ToastDialog(Context context, String title, String msg) {
		// A null listener on the only button means a click just dismisses the dialog.
		new AlertDialog.Builder(context).setTitle(title)
				.setMessage(msg)

				.setPositiveButton("确定", null)

				.create().show();
	}

	/**
	 * 显示提示框，只显示一个按钮
	 * 
	 * @param context
	 * @param message
	 * @return
	 */
	public static Dialog showDialogOnlyOk(Context context, String message,
			DialogInterface.OnClickListener okListener) {
		return new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(context.getString(R.string.ok), okListener)
				.show();
	}

	/**
	 * 显示提示框
	 * 
	 * @param context
	 * @param message
	 * @param okListener
	 * @return
	 */
	public static Dialog showDialogWithOkCancel(Context context,
			String message, DialogInterface.OnClickListener okListener) {
		// Cancel has no listener, so only OK reaches the caller; Cancel just dismisses.
		return new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_info)

				.setPositiveButton(context.getString(R.string.ok), okListener)
				.setNegativeButton(context.getString(R.string.cancel),
						null).show();
	}

	/**
	 * 显示提示框
	 * 
	 * @param context
	 * @param message
	 * @param okListener
	 * @param Positive
	 *            确认按钮文字
	 * @param Negative
	 *            取消按钮文字
	 * @return
	 */
	public static Dialog showDialogWithOkCancel(Context context,
			String message, DialogInterface.OnClickListener okListener, String Positive,
			String Negative) {
		// The one listener gets both buttons, so it must tell them apart by the which argument,
		// BUTTON_POSITIVE or BUTTON_NEGATIVE.
		return new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_info)

				.setPositiveButton(Positive, okListener)
				.setNegativeButton(Negative,

				okListener)
				.show();
	}

}
