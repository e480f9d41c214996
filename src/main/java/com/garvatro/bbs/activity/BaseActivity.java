/*
 * Base for the app's activities: it hands a process-wide refresh flag to whichever activity starts
 * next, and manages one lazily built loading dialog per activity whose cancel is routed to an
 * overridable hook.
 */
package com.garvatro.bbs.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garvatro.bbs.common.DialogFactory;

import java.util.List;

/**
 * 所有Activity的父类
 */
public abstract class BaseActivity extends Activity {
	
	/**
	 * 在收藏，黑名单操作成功且但需要刷新列表的Activity中，设置此标识为true，
	 * 在需要刷新的Activity中通过复写onNeedToRefresh方法
	 */
	public static boolean mNeedToRefresh = false;
	private Dialog mDialog = null;
	
	@Override
	public void onStart() {
		super.onStart();
		// The flag is static and shared, so the first activity to start after it is set consumes
		// and resets it; any other activity waiting to refresh will not see it.
		if (mNeedToRefresh) {
			onNeedToRefresh();
			mNeedToRefresh = false;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	protected void onNeedToRefresh() {
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	protected boolean isForeground() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(1);
		// True only when the top activity of the most recent running task belongs to this app's
		// package; an empty task list gives false.
		return (tasksInfo.size() > 0) && (getPackageName().equals(tasksInfo.get(0).topActivity.getPackageName()));
	}
	
	protected void dismissRequestDialog() {
		if (mDialog != null)
			mDialog.dismiss();
	}
	
	protected void showRequestDialog() {
		// The dialog is built once, on first use, with its cancel listener; later calls dismiss
		// and re-show that same instance.
		if (mDialog != null) {
			mDialog.dismiss();
		} else {
			mDialog = DialogFactory.creatRequestDialog(this, "正在努力加载...");
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onClickCancelRequestDialog();
				}
			});
		}
		mDialog.show();
	}
	
	/**
	 * 请求中点击取消按钮触发此函数
	 */
	protected void onClickCancelRequestDialog() {}
}
