package com.galsazo.anxinsao.history;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsazo.anxinsao.R;

/**
 * Binds one included setting row: icon, title, click listener and, by type, its right-hand part:
 * 0 nothing, 1 an arrow, 2 the checkbox, 3 the timeout text.
 */
public class SettingItemBinder {

	public interface SettingItemListener {
		void onBound(View rootView, TextView title, ImageView getIntoIcon, ImageView rightIcon, CheckBox checkBox, TextView timeout);
	}

	private Context context;

	public SettingItemBinder(Context cxt) {
		context = cxt;
	}

	public void bindText(View row, int type, int iconRes, String titleText, View.OnClickListener clickListener, SettingItemListener listener) {
		ImageView icon = (ImageView) row.findViewById(R.id.include_setting_item_icon);
		TextView title = (TextView) row.findViewById(R.id.include_setting_item_title);
		ImageView getIntoIcon = (ImageView) row.findViewById(R.id.include_setting_item_into);
		CheckBox checkBox = (CheckBox) row.findViewById(R.id.include_setting_item_check_box);
		TextView timeout = (TextView) row.findViewById(R.id.include_setting_item_timeout);

		icon.setImageResource(iconRes);
		title.setText(titleText);
		getIntoIcon.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
		checkBox.setVisibility(type == 2 ? View.VISIBLE : View.GONE);
		timeout.setVisibility(type == 3 ? View.VISIBLE : View.GONE);
		row.setOnClickListener(clickListener);

		if (listener != null)
			listener.onBound(row, title, getIntoIcon, icon, checkBox, timeout);
	}
}
