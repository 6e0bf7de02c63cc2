package com.galsazo.anxinsao.activity;

import android.os.Bundle;

import com.galsazo.anxinsao.base.AppConstants;

/**
 * Shows the help page in a WebView
 */
public class HelpActivity extends WebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("url", AppConstants.URL_HELP);
		getIntent().putExtra("type", 7);
		super.onCreate(savedInstanceState);
	}
}
