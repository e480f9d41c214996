/*
 * Shows a settings screen whose only option, remembering the password, is read from and written
 * straight back to DzPreference. The top bar's back control closes the screen.
 */
package com.garvatro.bbs.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garvatro.bbs.DzPreference;
import com.garvatro.bbs.R;

/**
 * 设置
 */
public class SettingActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		setupViews();
	}

	private void setupViews() {
		View back = findViewById(R.id.top_title_bar1_goback);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tv = (TextView) findViewById(R.id.top_title_bar1_title);
		tv.setText("设置");

		// The box is set from the stored value before the listener is attached, so this initial
		// setChecked does not write the preference again. Each later toggle saves at once.
		CheckBox cbRemPass = (CheckBox) findViewById(R.id.setting_remember_pass);
		cbRemPass.setChecked(DzPreference.hasRemPass(this));
		cbRemPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				DzPreference.setRemPass(SettingActivity.this, isChecked);
			}
		});
	}
}
