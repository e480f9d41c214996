/*
 * Lets the user type a captcha. The image URL arrives in the intent, BitmapLoader fetches it in
 * the background and reports to mHandler, which shows the cached bitmap. OK returns the typed code
 * plus any sechash as the activity result. Back, in the bar or on the device, returns
 * RESULT_CANCELED with no data.
 */
package com.garvatro.bbs.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatro.bbs.R;
import com.garvatro.bbs.bitmap.BitmapLoader;
import com.garvatro.bbs.bitmap.BitmapMgr;
import com.garvatro.bbs.http.ZHttpTask;

/**
 * 输入验证码，登录时传入sechash和seccode(验证码图片地址)，注册时传入reg_seccode
 */
@SuppressLint("HandlerLeak")
public class UInfoVerifyActivity extends BaseActivity {
	private ImageView mivVerify;
	private EditText metCode;
	private String mSechash;
	private BitmapLoader mLoader;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			// A return code of 0 marks a finished load, and the bitmap is then looked up in
			// BitmapMgr's cache by the path in the message. Any other code, or a missing bitmap,
			// leaves the image empty.
			if (data != null && data.getInt(BitmapLoader.HANDLE_KEY_RETCODE, -1) == 0) {
				Bitmap bitmap = BitmapMgr.getInstance().getBitmapFromCache(data.getString(BitmapLoader.HANDLE_KEY_PATH));
				if (bitmap != null) {
					mivVerify.setImageBitmap(bitmap);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify);

		mSechash = getIntent().getStringExtra("sechash");
		// The login key seccode wins; reg_seccode is read only when seccode is absent or empty.
		String url = getIntent().getStringExtra("seccode");
		if (TextUtils.isEmpty(url)) {
			url = getIntent().getStringExtra("reg_seccode");
		}
		setupViews();

		// The loader starts after setupViews, so mivVerify is already assigned when the handler
		// can first run. The current cookie string goes with the image request.
		mLoader = new BitmapLoader(mHandler);
		mLoader.start(url, ZHttpTask.getCookieString());
	}

	private void setupViews() {
		View back = findViewById(R.id.top_title_bar1_goback);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView tv = (TextView) findViewById(R.id.top_title_bar1_title);
		tv.setText("输入验证码");

		mivVerify = (ImageView) findViewById(R.id.verify_image);
		metCode = (EditText) findViewById(R.id.verify_code);

		View ok = findViewById(R.id.verify_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = metCode.getText().toString();
				// An empty code sets an error on the field and keeps the screen open.
				if (TextUtils.isEmpty(code)) {
					metCode.setError("请输入验证码");
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("seccodeverify", code);
				if (mSechash != null) {
					intent.putExtra("sechash", mSechash);
				}
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onDestroy() {
		mLoader.stop();
		super.onDestroy();
	}
}
