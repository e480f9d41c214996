/*
 * Shows the text passed in the starting intent's EXTRA_TEXT in a single TextView, extending
 * Activity directly rather than BaseActivity.
 */
package com.garvatro.bbs.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.garvatro.bbs.R;

/**
 * 显示未捕获异常信息
 */
public class UncaughtExceptionActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uncaught_exception);
		TextView tv = (TextView) findViewById(R.id.uncaught_exception_text);
		tv.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
	}
}
