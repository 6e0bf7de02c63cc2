/*
 * Fills a given ViewGroup with rows, each a TextView inflated from item_similar_url whose text is
 * also stored as its tag when it is added. One click listener, shared by all rows, reads that tag
 * and, if it is not empty, opens WebViewActivity with the url and a type extra of 7. The text
 * comes either from a string or from a string resource id.
 */
package com.galsazo.anxinsao.history;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsazo.anxinsao.R;
import com.galsazo.anxinsao.activity.WebViewActivity;

public class SimilarUrlView {
	private Activity activity;
	private LayoutInflater inflater;
	/**
	 * Shared by every row; it reads the url from the tag of the clicked view, not from its current
	 * text.
	 */
	private View.OnClickListener clickListener;
	
	public SimilarUrlView(Activity cxt) {
		activity = cxt;
		inflater = activity.getLayoutInflater();
		clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String url = (String)view.getTag();
				// Rows whose text was empty when added do nothing on click.
				if (url == null || url.equals("")) return;
				Intent intent = new Intent(activity, WebViewActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("type", 7);
				Log.i("url", url);
				activity.startActivity(intent);
			}
		};
	}
	
	//adds the item, tagged with its text as the URL to open
	public void addSimilarUrlView(ViewGroup homeSimilarUrl, TextView item) {
		// The tag is copied at add time, so text changed later does not change the url opened.
		item.setTag(item.getText().toString());
		homeSimilarUrl.addView(item, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	//adds an item showing the given text
	public void addSimilarUrl(ViewGroup homeSimilarUrl, String url, boolean isClickable) {
        // Inflated with no parent; its layout params come from addSimilarUrlView.
        TextView item = (TextView)inflater.inflate(R.layout.item_similar_url, null);
        item.setOnClickListener(clickListener);
        item.setText(url);
        // setOnClickListener makes a view clickable, so this call must come after it for false to
        // take effect.
        item.setClickable(isClickable);
        addSimilarUrlView(homeSimilarUrl,item);
	}
	
	public void addSimilarUrlRes(ViewGroup homeSimilarUrl, int id, boolean isClickable) {
        TextView item = (TextView)inflater.inflate(R.layout.item_similar_url, null);
        item.setOnClickListener(clickListener);
        // The id must name a string resource.
        item.setText(activity.getResources().getString(id));
        item.setClickable(isClickable);
        addSimilarUrlView(homeSimilarUrl,item);
	}
}
