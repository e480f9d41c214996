/*
 * Registers a new account in steps through one ZTRegister worker. The steps are input checks, a
 * first request after beginRegister, an optional captcha round through UInfoVerifyActivity, and a
 * final submit of name, password and email. The listener reads the worker's mStep: at step 2 it
 * either opens the captcha screen or submits the details, and at step 3 it turns the reply into a
 * ZTLogin stored as the logged-in user. The entered values are kept in fields because both the
 * listener and onActivityResult submit them again later.
 */
package com.garvatro.bbs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvatro.bbs.BaseApplication;
import com.garvatro.bbs.DzPreference;
import com.garvatro.bbs.R;
import com.garvatro.bbs.http.ZHttpTask;
import com.garvatro.bbs.http.ZTLogin;
import com.garvatro.bbs.http.ZTRegister;

public class RegisterActivity extends BaseActivity {
	private static final String TAG = RegisterActivity.class.getSimpleName();
	private ZTRegister mDataWorker = new ZTRegister();
	/**
	 * Identifies the captcha screen's result in onActivityResult.
	 */
	private final int VERIFY_REQUEST_CODE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		setupViews();
		setupTasker();
	}

	private void setupViews() {
		((TextView) findViewById(R.id.top_title_bar1_title)).setText("用户注册");
		final EditText uname = ((EditText) findViewById(R.id.uname));
		final EditText upass = ((EditText) findViewById(R.id.upass));
		final EditText rupass = ((EditText) findViewById(R.id.rupass));
		final EditText email = ((EditText) findViewById(R.id.email));
		View register = findViewById(R.id.btn_register);
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fields are checked in the order name, password, confirmation, match, then email.
				// The first failure stops the chain, and a mismatch moves focus to the password
				// field with a message instead of a field error.
				suname = uname.getText().toString();

				if (TextUtils.isEmpty(suname)) {

					uname.requestFocus();
					uname.setError("用户名不能为空");

				} else {
					spwd = upass.getText().toString();
					if (TextUtils.isEmpty(spwd)) {
						upass.requestFocus();
						upass.setError("密码不能为空");
					} else {
						srpwd = rupass.getText().toString();
						if (TextUtils.isEmpty(srpwd)) {
							rupass.requestFocus();
							rupass.setError("确认密码不能为空");
						} else {
							if (!spwd.equals(srpwd)) {
								upass.requestFocus();
								BaseApplication.showMsg("密码与确认密码不同，请重新填写");
								return;
							}
							semail = email.getText().toString();
							if (TextUtils.isEmpty(semail)) {
								email.requestFocus();
								email.setError("电子邮箱不能为空");
							} else {
								// beginRegister is called before this first execute; name,
								// password and email are given to the worker only after a step-2
								// reply.
								mDataWorker.beginRegister();
								try {
									showRequestDialog();
									mDataWorker.execute();
								} catch (Exception e) {
									dismissRequestDialog();
								}
							}
						}

					}
				}

			}
		});
		View back = findViewById(R.id.top_title_bar1_goback);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Filled on each register click and read by the listener and by onActivityResult when the
	 * worker is submitted again.
	 */
	private String suname, spwd, srpwd, semail;

	private void setupTasker() {
		mDataWorker.setOnEventListener(new ZHttpTask.OnEventListener() {
			@Override
			public void onFinished(Message msg) {
				if (msg.what == ZHttpTask.TID_MSG) {
					String errorMsg = null;
					if (msg.obj != null && msg.obj instanceof ZTRegister) {
						ZTRegister worker = (ZTRegister) msg.obj;
						if (worker.responseSuccess()) {
							// A step-2 reply with a captcha image URL hands off to the verify
							// screen; without a URL, the stored details are submitted straight
							// away.
							if (2 == worker.mStep) {// 验证码
								if (!TextUtils
										.isEmpty(mDataWorker.seccodeImageUrl)) {
									dismissRequestDialog();
									// A random double is appended to the image URL, so every
									// request string differs, for example one ending in 0.4172 and
									// the next in 0.9031.
									Intent intent = new Intent();
									intent.setClass(RegisterActivity.this,
											UInfoVerifyActivity.class);
									// 获取验证码
									intent.putExtra(
											"reg_seccode",
											mDataWorker.seccodeImageUrl
													+ Math.random());
									startActivityForResult(intent,
											VERIFY_REQUEST_CODE);
									return;
								}
								// If this execute throws, control falls through to the error
								// message built from worker.messagestr.
								try {
									mDataWorker.un = suname;
									mDataWorker.pw = spwd;
									mDataWorker.email = semail;
									mDataWorker.execute();
									return;
								} catch (Exception e) {
								}
							} else {
								// Steps other than 2 and 3 return with no message and no change to
								// the dialog.
								if (3 != worker.mStep) {
									return;
								}
								// The login object copies the session values from the register
								// reply plus the typed name and password, then becomes
								// BaseApplication.userInfo; the name and password are also saved
								// through DzPreference.
								ZTLogin login = new ZTLogin();
								login.cookiepre = worker.cookiepre;
								login.auth = worker.auth;
								login.saltkey = worker.saltkey;
								login.member_uid = worker.member_uid;
								login.member_username = worker.member_username;

								login.groupid = worker.groupid;
								login.ismoderator = worker.ismoderator;
								login.readaccess = worker.readaccess;

								login.username = suname;
								login.password = spwd;

								BaseApplication.userInfo = login;

								DzPreference.setUserName(RegisterActivity.this,
										suname);
								DzPreference.setPassword(RegisterActivity.this,
										spwd);

								// RESULT_OK tells the launching screen that registration ended
								// with a logged-in user.
								setResult(RESULT_OK);
								finish();
								return;
							}
						}
						errorMsg = worker.messagestr;
					}
					// Every unhandled outcome ends here: a failed response, a failed step-2
					// submit, or a message that does not carry a ZTRegister.
					dismissRequestDialog();
					if (TextUtils.isEmpty(errorMsg)) {
						errorMsg = "注册失败，请稍后重试";
					}
					BaseApplication.showMsg(errorMsg);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (VERIFY_REQUEST_CODE == requestCode) {
			if (RESULT_OK == resultCode) {
				showRequestDialog();
				// If data is null, the exception is swallowed and verify stays null, which leads
				// to the failure message below.
				String verify = null;
				try {
					verify = data.getStringExtra("seccodeverify");
				} catch (Exception e) {
				}
				if (!TextUtils.isEmpty(verify)) {
					try {
						mDataWorker.un = suname;
						mDataWorker.pw = spwd;
						mDataWorker.email = semail;

						mDataWorker.seccodeverify = verify;
						// Resubmits the stored details with the captcha answer; if execute throws,
						// the screen finishes and the failure message below is still shown.
						mDataWorker.execute();
						return;
					} catch (Exception e) {
						finish();
					}
				}
				dismissRequestDialog();
				BaseApplication.showMsg("获取验证码失败，请重新操作");
			}else{
				// A cancelled or failed captcha screen only dismisses the dialog, with no message.
				dismissRequestDialog();
			}
		}
	}

}
