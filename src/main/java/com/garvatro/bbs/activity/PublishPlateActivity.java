/*
 * Collects a title and body for a new thread in forum fid and submits them through a ZTNewThread
 * worker, using the formhash passed in by the forum list. Input is checked before any request is
 * made. The listener resubmits whenever the worker reports a secure module, and on success it sets
 * mNeedToRefresh and closes the screen. Failures show the server's messagestr or a default text.
 */
package com.garvatro.bbs.activity;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garvatro.bbs.BaseApplication;
import com.garvatro.bbs.R;
import com.garvatro.bbs.http.ZHttpTask;
import com.garvatro.bbs.http.ZTNewThread;

public class PublishPlateActivity extends BaseActivity {
	EditText meditTitle, meditContent;
	String formhash;
	int fid;
	private ZTNewThread mDataWorker = new ZTNewThread();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply_plate);
		fid = getIntent().getIntExtra("fid", 0);
		// The worker gets its own copy of fid; the activity field is not read again in this class.
		mDataWorker.fid = getIntent().getIntExtra("fid", 0);
		formhash = getIntent().getStringExtra("formhash");
		setupViews();
		setupTasker();
	}

	private void setupViews() {
		meditTitle = (EditText) findViewById(R.id.bbs_reply_title_edit);
		meditContent = (EditText) findViewById(R.id.bbs_reply_content);
		View btnSend = findViewById(R.id.reply_plate_reply);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String title = meditTitle.getText().toString();

					// The title is checked before the content, so only the first empty field gets
					// focus and an error.
					if (TextUtils.isEmpty(title)) {
						meditTitle.requestFocus();
						meditTitle.setError("请输入标题");
					} else {
						String message = meditContent.getText().toString();
						if (TextUtils.isEmpty(message)) {
							meditContent.requestFocus();
							meditContent.setError("请输入内容");
						} else {
							showRequestDialog();
							mDataWorker.subject = title;

							// 换行转换为<br>
							message = message.replace("\n", "<br>");
							mDataWorker.message = message;

							mDataWorker.setFormhash(formhash);
							showRequestDialog();
							// The dialog stays up until the listener runs; an exception from
							// execute only shows a retry toast.
							mDataWorker.execute();
						}
					}
				} catch (Exception e) {
					Toast.makeText(PublishPlateActivity.this, "请求失败，请重试",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		View back = findViewById(R.id.reply_plate_goback);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void setupTasker() {
		mDataWorker.setOnEventListener(new ZHttpTask.OnEventListener() {
			@Override
			public void onFinished(Message msg) {
				dismissRequestDialog();
				if (msg.what == ZHttpTask.TID_MSG) {
					String errorMsg = null;
					if (msg.obj != null && msg.obj instanceof ZTNewThread) {
						if (mDataWorker.responseSuccess()) {
							// A secure-module reply is answered by submitting again with the
							// formhash the worker now holds, and that result comes back to this
							// same listener; if the resubmit throws, a failure notice is shown.
							if (mDataWorker.isSecureModule()) {
								try {
									mDataWorker.setFormhash(mDataWorker.formhash);
									mDataWorker.execute();
									return;
								} catch (Exception e) {
									BaseApplication.showMsg("发帖失败，请稍后重试");
									return;
								}
							}
							BaseApplication.showMsg("发帖成功");
							// The inherited refresh flag is set before finishing so a screen that
							// reads it can reload its list.
							mNeedToRefresh = true;
							finish();
							return;
						}
						// Reached when the response failed; an empty or null messagestr falls back
						// to the default text below.
						errorMsg = mDataWorker.messagestr;
					}
					if (TextUtils.isEmpty(errorMsg)) {
						errorMsg = "发帖失败，请稍候重试";
					}
					Toast.makeText(PublishPlateActivity.this, errorMsg,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

}
