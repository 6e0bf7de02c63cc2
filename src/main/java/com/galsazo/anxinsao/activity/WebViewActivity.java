package com.galsazo.anxinsao.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galsazo.anxinsao.R;
import com.galsazo.anxinsao.base.BaseActivity;

/**
 * Shows the extra "url": type 7 opens the address in a WebView, type 6 shows the text itself.
 */
public class WebViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

		setupToolbar((Toolbar) findViewById(R.id.toolbar));

		String url = getIntent().getStringExtra("url");
		WebView webView = (WebView) findViewById(R.id.web_view);
		if (getIntent().getIntExtra("type", 7) == 6) {
			webView.setVisibility(View.GONE);
			TextView textView = (TextView) findViewById(R.id.web_view_text);
			textView.setVisibility(View.VISIBLE);
			textView.setText(url);
		} else {
			// a scanned address may come without its scheme
			if (!url.contains("://"))
				url = "http://" + url;
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl(url);
		}
	}
}
