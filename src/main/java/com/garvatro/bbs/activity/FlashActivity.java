/*
 * Splash screen that checks for an app update, then opens MainActivity and closes itself. The
 * update worker's listener either offers the update in a dialog or falls through to
 * checkAutoLogin. That method posts a delayed message, and the handler turns the message into the
 * launch.
 */
package com.garvatro.bbs.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garvatro.bbs.R;
import com.garvatro.bbs.common.DialogFactory;
import com.garvatro.bbs.common.DownloadApk;
import com.garvatro.bbs.config.Configs;
import com.garvatro.bbs.http.XUpdateTask;
import com.garvatro.bbs.http.ZHttpTask;
import com.garvatro.bbs.http.ZTLogin;

public class FlashActivity extends Activity {
	XUpdateTask mUpdateWorker;
	ZTLogin mDataWorker;
	int mMessageDelayedTime = 10;
	/**
	 * Created on the main thread, so the delayed message from checkAutoLogin runs launch there.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			launch();
		}
	};
	
	private void launch() {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flash);
		
		mUpdateWorker = new XUpdateTask();
		mUpdateWorker.setOnEventListener(new ZHttpTask.OnEventListener() {
			@Override
			public void onFinished(Message msg) {
				if (msg.what == ZHttpTask.TID_MSG && msg.obj != null && msg.obj instanceof XUpdateTask
						&& mUpdateWorker.responseSuccess()) {
					if (mUpdateWorker.wnm != null) {
						Configs.MoneyType = mUpdateWorker.wnm;
					}
					// The update is offered only when the server version, parsed as an integer,
					// exceeds Configs.Version and an upgrade URL is present. Choosing to update
					// downloads the APK and finishes when the download completes; declining
					// continues to checkAutoLogin.
					if (Integer.valueOf(mUpdateWorker.version) > Configs.Version && !TextUtils.isEmpty(mUpdateWorker.upgrade)) {
						try {
							DialogFactory.showDialogWithOkCancel(FlashActivity.this, "发现新的版本，是否立即更新？", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (DialogInterface.BUTTON_POSITIVE == which) {
										DownloadApk task = new DownloadApk(FlashActivity.this);
										task.setDownloadUrl(mUpdateWorker.upgrade);
										task.start(new DownloadApk.DownloadApkStateListener() {
											@Override
											public void onFinish() {
												finish();
											}
										});
									} else {
										checkAutoLogin();
									}
								}
							}, "立即更新", "以后再说");
							// Returning here holds back the launch until the user answers the
							// dialog; if showing the dialog throws, the code falls through to
							// checkAutoLogin.
							return;
						} catch (Exception e) {
						}
					}
				}
				checkAutoLogin();
			}
		});
		
		try {
			mUpdateWorker.execute();
		} catch (Exception e) {
			mMessageDelayedTime = 1000;
			checkAutoLogin();
		}
	}
	
	void checkAutoLogin() {

			// Launches MainActivity one second later, through the handler.
			mHandler.sendEmptyMessageDelayed(0, 1000L);
	}
}
