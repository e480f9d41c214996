/*
 * Handles signing in and out, showing either the login form or a logout panel depending on whether
 * BaseApplication.userInfo is set. A login click validates the fields and runs a ZTLogin request,
 * and the result step decides what follows. At step 2 it fetches a verification image with
 * ZTVerifyImage and opens UInfoVerifyActivity, whose result feeds sechash and seccodeverify back
 * into the same ZTLogin task and runs it again. At step 3 it stores the user and credentials and
 * closes the screen. Failures end in checkTheNetwork, and registration is delegated to
 * RegisterActivity through startActivityForResult.
 */
package com.garvatro.bbs.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garvatro.bbs.BaseApplication;
import com.garvatro.bbs.DzPreference;
import com.garvatro.bbs.R;
import com.garvatro.bbs.common.NetUtils;
import com.garvatro.bbs.http.ZHttpTask;
import com.garvatro.bbs.http.ZTLogin;
import com.garvatro.bbs.http.ZTVerifyImage;

public class LoginActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setupViews();
		// setupViews must come before showLoginPanel because it assigns the panels and the
		// checkbox that showLoginPanel uses.
		showLoginPanel(BaseApplication.userInfo == null);
		setupTasker();
	}
	
	/**
	 * With no network, shows a dialog whose confirm button opens the system wireless settings;
	 * with a network, it toasts toastMsg unless that is null, so passing null stays silent when
	 * online.
	 */
	public void checkTheNetwork(String toastMsg) {
		if (!NetUtils.isNetworkAvailable()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("操作失败网络连接不可用，请检查网络设置。");
			builder.setTitle("提示");
			builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
						startActivity(intent);
					}
				});
			builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			builder.create().show();
		} else if (toastMsg != null) {
			Toast.makeText(LoginActivity.this, toastMsg, Toast.LENGTH_SHORT).show();
		}
	}
	
	private String mStrUn;
	private String mStrPsw;
	/**
	 * Distinct request codes let onActivityResult tell a registration result from a verification
	 * result.
	 */
	private final int REGISTER_REQUEST_CODE = 1;
	private final int VERIFY_REQUEST_CODE = 2;
	
	private void setupViews() {
		final EditText etAccount = (EditText) findViewById(R.id.account_edit_uname);
		final EditText etPassword = (EditText) findViewById(R.id.account_edit_upass);
		// The form is prefilled from saved preferences, and the password is filled only when
		// remember-password is on.
		String lastusername = DzPreference.getUserName(this);
		if (!TextUtils.isEmpty(lastusername)) {
			etAccount.setText(lastusername);
		}
		if (DzPreference.hasRemPass(this)) {
			String lastpassword = DzPreference.getPassword(this);
			if (!TextUtils.isEmpty(lastpassword)) {
				etPassword.setText(lastpassword);
			}
		}
		View btnLogin = findViewById(R.id.account_btn_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						mStrUn = etAccount.getText().toString();
						if (TextUtils.isEmpty(mStrUn)) {
							etAccount.requestFocus();
							etAccount.setError("请输入用户名");
							return;
						}
						mStrPsw = etPassword.getText().toString();
						if (TextUtils.isEmpty(mStrPsw)) {
							etPassword.requestFocus();
							etPassword.setError("密码不能为空");
							return;
						}
						
						showRequestDialog();
						// The stored username and password are blanked before the request and
						// written back only in the step 3 success branch, so a failed attempt
						// leaves them empty.
						DzPreference.setUserName(LoginActivity.this, "");
						DzPreference.setPassword(LoginActivity.this, "");
						// mStrUn and mStrPsw are kept in fields because the result listener saves
						// them after success, and the verification retry executes this same task
						// object again.
						mDataWorker.setLoginInfo(mStrUn, mStrPsw);
						mDataWorker.execute();
					} catch (Exception e) {
						Toast.makeText(LoginActivity.this, "请求失败，请稍候重试", Toast.LENGTH_SHORT).show();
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
		
		TextView tv = (TextView)findViewById(R.id.top_title_bar1_title);
		tv.setText("用户登录");
		
		View btnLogout = findViewById(R.id.account_btn_logout);
		btnLogout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Logging out clears the in-memory user, the HTTP cookies and auto-login, then
					// returns to the login form; the stored username and password are not touched
					// here.
					BaseApplication.userInfo = null;
					ZHttpTask.removeCookies();
					DzPreference.setAutoLogin(LoginActivity.this, false);
					showLoginPanel(true);
				}
			});
		mPanelLogin1 = findViewById(R.id.account_panel_login1);
		mPanelLogin2 = findViewById(R.id.account_panel_login2);
		mPanelLogout = findViewById(R.id.account_panel_logout);
		
		if (BaseApplication.userInfo != null) {
			TextView tvun = (TextView) findViewById(R.id.account_account_name);
			tvun.setText(BaseApplication.userInfo.username + " 已登录");
		}

		cbRemPass = (CheckBox)findViewById(R.id.account_remember_pass);
		// Every change writes the checkbox state to preferences, so both the prefill and
		// showLoginPanel read the latest choice.
		cbRemPass.setChecked(DzPreference.hasRemPass(this));
		cbRemPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				DzPreference.setRemPass(LoginActivity.this, isChecked);
			}
		});
		
		View register = findViewById(R.id.btn_register);
		register.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, RegisterActivity.class);
					startActivityForResult(intent, REGISTER_REQUEST_CODE);
				}
			});
	}
	CheckBox cbRemPass;
	CheckBox cbAutoLogin;
	
	View mPanelLogin1;
	View mPanelLogin2;
	View mPanelLogout;
	/**
	 * true shows both login panels, hides the logout panel and re-syncs the remember-password box;
	 * false does the reverse.
	 */
	private void showLoginPanel(boolean b_login) {
		if (b_login) {
			cbRemPass.setChecked(DzPreference.hasRemPass(this));
			mPanelLogin1.setVisibility(View.VISIBLE);
			mPanelLogin2.setVisibility(View.VISIBLE);
			mPanelLogout.setVisibility(View.GONE);
		} else {
			mPanelLogin1.setVisibility(View.GONE);
			mPanelLogin2.setVisibility(View.GONE);
			mPanelLogout.setVisibility(View.VISIBLE);
		}
	}
	
	private ZTLogin mDataWorker = new ZTLogin();
	ZTVerifyImage mtGetVerifyImage = new ZTVerifyImage();
	private void setupTasker() {
		mDataWorker.setOnEventListener(new ZHttpTask.OnEventListener() {
			@Override
			public void onFinished(Message msg) {
				if (msg.what == ZHttpTask.TID_MSG) {
					String errorMsg = null;
					if (msg.obj != null && msg.obj instanceof ZTLogin) {
						ZTLogin login = (ZTLogin)msg.obj;
						if (login.responseSuccess()) {
							// step 2: a verification code is required
							if (2 == login.mStep) {
								try {
									// The request dialog stays up while the verification image
									// loads, and return skips the failure handling below.
									mtGetVerifyImage.execute();
									return;
								} catch (Exception e) {
									BaseApplication.showMsg(mStrUn + " 登录失败");
									dismissRequestDialog();
									finish();
								}
							// step 3: logged in
							} else if (3 == login.mStep) {
								// The ZTLogin result itself becomes the session's userInfo, and
								// the shared mNeedToRefresh flag is set before the screen
								// finishes.
								BaseApplication.userInfo = login;
								DzPreference.setUserName(LoginActivity.this, mStrUn);
								DzPreference.setPassword(LoginActivity.this, mStrPsw);
								BaseApplication.showMsg(mStrUn + " 登录成功");
								dismissRequestDialog();
								LoginActivity.mNeedToRefresh = true;
								finish();
								return;
							}
						}
						// Reached for a failed response or an unhandled step; the server's
						// messagestr becomes the error, with a generic text used when it is empty.
						BaseApplication.userInfo = null;
						errorMsg = login.messagestr;
					}
					dismissRequestDialog();
					if (TextUtils.isEmpty(errorMsg)) {
						errorMsg = "登录失败，请稍后重试";
					}
					checkTheNetwork(errorMsg);
				}
			}
		});
		mtGetVerifyImage.setOnEventListener(new ZHttpTask.OnEventListener() {
			@Override
			public void onFinished(Message msg) {
				if (msg.what == ZHttpTask.TID_MSG) {
					String errorMsg = null;
					// The dialog is dismissed for either outcome; on success it is shown again
					// when the verification result arrives in onActivityResult.
					dismissRequestDialog();
					if (msg.obj != null && msg.obj instanceof ZTVerifyImage) {
						// Both sechash and seccode must be non-empty to open UInfoVerifyActivity;
						// otherwise the task's messagestr, or the generic text, is reported.
						if (mtGetVerifyImage.responseSuccess() && !TextUtils.isEmpty(mtGetVerifyImage.sechash)
							&& !TextUtils.isEmpty(mtGetVerifyImage.seccode)) {
							Intent intent = new Intent();
							intent.setClass(LoginActivity.this, UInfoVerifyActivity.class);
							intent.putExtra("sechash", mtGetVerifyImage.sechash);
							intent.putExtra("seccode", mtGetVerifyImage.seccode);
							startActivityForResult(intent, VERIFY_REQUEST_CODE);
							return;
						} else {
							errorMsg = mtGetVerifyImage.messagestr;
						}
					}
					if (TextUtils.isEmpty(errorMsg)) {
						errorMsg = "登录失败，请稍后重试";
					}
					checkTheNetwork(errorMsg);
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful registration closes this screen with the refresh flag set, without logging
		// in here.
		if (requestCode == REGISTER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			mNeedToRefresh = true;
			finish();
		} else if (requestCode == VERIFY_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				showRequestDialog();
				String sechash = null;
				String seccodeverify = null;
				// If data is null, the NullPointerException is caught and both strings stay null,
				// which leads to the failure message below.
				try {
					sechash = data.getStringExtra("sechash");
					seccodeverify = data.getStringExtra("seccodeverify");
				} catch (Exception e) {}
				if (!TextUtils.isEmpty(sechash) && !TextUtils.isEmpty(seccodeverify)) {
					try {
						// The entered code and its hash are set on the same ZTLogin task, which
						// runs again to finish the login; its result returns to the listener
						// installed in setupTasker.
						mDataWorker.sechash = sechash;
						mDataWorker.seccodeverify = seccodeverify;
						mDataWorker.execute();
						return;
					} catch (Exception e) {
						BaseApplication.showMsg("操作异常，请退出软件重新进行再进行此操作");
						finish();
					}
				}
				dismissRequestDialog();
				BaseApplication.showMsg("获取验证码失败，请重新操作");
			} else {
				// Any result other than RESULT_OK just hides the dialog and shows no message.
				dismissRequestDialog();
			}
		}
	}
}
