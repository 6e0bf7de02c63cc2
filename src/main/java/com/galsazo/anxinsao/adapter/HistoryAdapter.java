package com.galsazo.anxinsao.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galsazo.anxinsao.R;
import com.galsazo.anxinsao.model.CodeSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Rows of the history page. In selection mode each row shows whether it is marked, which is the
 * entry's selected flag.
 */
public class HistoryAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private ArrayList<CodeSettings> items;
    private boolean selectionMode = false;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public HistoryAdapter(Context context, ArrayList<CodeSettings> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setItems(ArrayList<CodeSettings> items) {
        this.items = items;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.item_history, parent, false);
        CodeSettings item = items.get(position);

        String title = item.getTitle();
        boolean hasTitle = title != null && !title.equals("") && !title.equals("null");
        ((TextView) row.findViewById(R.id.item_history_title)).setText(hasTitle ? title : item.getContent());
        ((TextView) row.findViewById(R.id.item_history_time)).setText(dateFormat.format(new Date(item.getTimestamp())));
        row.findViewById(R.id.item_history_state).setBackgroundColor(ContextCompat.getColor(context, stateColor(item.getUrlState())));

        CheckBox mark = (CheckBox) row.findViewById(R.id.item_history_check_box);
        mark.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        mark.setChecked(item.isSelected());
        return row;
    }

    /**
     * url states: 1 safe, 2 phishing, 6 text, anything else unknown
     */
    private int stateColor(int urlState) {
        switch (urlState) {
            case 1:
                return R.color.result_safe;
            case 2:
                return R.color.result_danger;
            case 6:
                return R.color.result_text;
            default:
                return R.color.result_unknown;
        }
    }
}
