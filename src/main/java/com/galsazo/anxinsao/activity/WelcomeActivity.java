package com.galsazo.anxinsao.activity;

import android.content.Intent;
import android.os.Bundle;

import com.galsazo.anxinsao.base.BaseActivity;
import com.galsazo.anxinsao.base.PreferencesHelper;

/**
 * Launcher: opens the scanner when "startAtScan" is on, else the main screen, and closes.
 */
public class WelcomeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean startAtScan = new PreferencesHelper(this).getBoolean("startAtScan", false);
		startActivity(new Intent(this, startAtScan ? CaptureActivity.class : MainActivity.class));
		finish();
	}
}
