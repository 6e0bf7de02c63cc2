/*
 * Takes typed text and treats it like a fresh scan: confirm trims it, rejects it when empty,
 * classifies it, saves it to history and opens ResultActivity with the same extras CaptureActivity
 * sends, then finishes.
 */
package com.galsazo.anxinsao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.galsazo.anxinsao.R;
import com.galsazo.anxinsao.base.BaseActivity;
import com.galsazo.anxinsao.history.BarcodeFormats;
import com.galsazo.anxinsao.history.HistoryDao;
import com.galsazo.anxinsao.model.CodeSettings;

/**
 * input url activity: a typed address or text is handled as a scan is
 */
public class InputUrlActivity extends BaseActivity {
	private EditText inputText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_url);

		setupToolbar((Toolbar) findViewById(R.id.toolbar));

		inputText = (EditText) findViewById(R.id.input_url_text);
		findViewById(R.id.input_url_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
	}

	private void confirm() {
		String content = inputText.getText().toString().trim();
		if (content.equals("")) {
			showToastResource(R.string.input_empty);
			return;
		}
		// Same rule as a camera scan: 3 for a WEB_URL match, 6 for anything else; the input is
		// already trimmed.
		int urlState = Patterns.WEB_URL.matcher(content).matches() ? 3 : 6;
		// No decoder result supplies a time, so the current time is used.
		long timestamp = System.currentTimeMillis();
		// Format name for a null format, since no barcode was read.
		String format = BarcodeFormats.formatName(null);
		new HistoryDao(this).saveSimpleHistory(new CodeSettings(null, content, timestamp, urlState, format));

		Intent intent = new Intent(this, ResultActivity.class);
		intent.putExtra("content", content);
		intent.putExtra("timestamp", timestamp);
		intent.putExtra("format", format);
		intent.putExtra("urlstate", urlState);
		intent.putExtra("isnewscan", true);
		startActivity(intent);
		finish();
	}
}
