/*
 * Shows saved scan records in a list and lets the user mark several of them for deletion. The list
 * historyItems is loaded from HistoryDao and is the same object HistoryAdapter shows, so marks set
 * on its CodeSettings items and removals appear after notifyDataSetChanged. A long press starts
 * selection mode, after which taps toggle marks; outside that mode a tap opens ResultActivity for
 * the record. selectedCount must equal the number of marked items, because deleteSelected and
 * isAllSelected rely on it. The hosting activity gets selection events through SelectionListener
 * and calls selectAll, deleteSelected and setSelectionMode.
 */
package com.galsazo.anxinsao.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galsazo.anxinsao.R;
import com.galsazo.anxinsao.adapter.HistoryAdapter;
import com.galsazo.anxinsao.activity.ResultActivity;
import com.galsazo.anxinsao.base.Logger;
import com.galsazo.anxinsao.base.VibrationUtil;
import com.galsazo.anxinsao.history.HistoryDao;
import com.galsazo.anxinsao.model.CodeSettings;

import java.util.ArrayList;

/*
* 记录Fragment，管理记录数据
* */
public class HistoryFragment extends Fragment {

    /**
     * Callbacks to the hosting activity. initAdapter casts the activity to this type, so the
     * activity must implement it or a ClassCastException is thrown.
     */
    public interface SelectionListener {
        void onSelectionStarted(HistoryAdapter adapter);

        void onSelectionChanged(HistoryAdapter adapter);

        /**
         * Called from updateEmptyView each time it finds the list empty.
         */
        void onListEmpty();
    }

    /**
     * This is the same list object the adapter shows. loadHistory and filterHistory replace it and
     * hand the new list to the adapter.
     */
    private ArrayList<CodeSettings> historyItems = new ArrayList<>();
    private HistoryAdapter adapter;

    private HistoryDao historyStore;

    private View rootView;
    private ListView listView;
    /**
     * Set at the end of onCreateView. setUserVisibleHint does no reloading until then.
     */
    private boolean viewCreated;
    private SelectionListener listener;
    /**
     * Must always equal the number of items in historyItems whose selected flag is set.
     */
    private int selectedCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_history, container, false);
        // Order matters: the adapter and listener must exist before bindListView attaches the
        // adapter, because updateEmptyView may call the listener.
        initAdapter();
        bindListView();
        setListeners();
        viewCreated = true;
        return rootView;
    }

    private void initAdapter() {
        selectedCount = 0;
        historyStore = new HistoryDao(getActivity());
        adapter = new HistoryAdapter(getActivity(), historyItems);
        listener = (SelectionListener) getActivity();
        loadHistory(0);
    }

    /**
     * The argument is not read. historyItems is replaced by a new list from the store and passed
     * to the adapter, so both keep working on the same list. The new list has no marks, so the
     * count of marked items starts again at 0.
     */
    public void loadHistory(int selectionDummy) {
        historyStore = new HistoryDao(getActivity());
        historyItems = historyStore.getAllSimpleHistory();
        selectedCount = 0;
        adapter.setItems(historyItems);
        adapter.notifyDataSetChanged();
    }

    private void bindListView() {
        listView = (ListView) rootView.findViewById(R.id.list_main_history);
        listView.setAdapter(adapter);
        updateEmptyView();
    }

    private void setListeners() {
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the first long press starts selection mode and marks the pressed item.
                // Returning true consumes the press so it is not also handled as a click; in
                // selection mode false leaves it unhandled.
                if (!adapter.isSelectionMode()) {
                    adapter.setSelectionMode(true);
                    // selectedCount counts the items that are marked as selected.
                    historyItems.get(position).setSelected(true);
                    selectedCount++;
                    listener.onSelectionStarted(adapter);
                    VibrationUtil.vibrateShort(getActivity());
                    adapter.notifyDataSetChanged();
                    return true;
                }
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!adapter.isSelectionMode()) {
                    Intent intent = new Intent(getActivity(), ResultActivity.class);
                    intent.putExtra("content", ((CodeSettings) adapter.getItem(position)).getContent());
                    // The timestamp identifies the entry, as it does in deleteSelected.
                    intent.putExtra("timestamp", ((CodeSettings) adapter.getItem(position)).getTimestamp());
                    intent.putExtra("format", ((CodeSettings) adapter.getItem(position)).getFormatName());
                    intent.putExtra("urlstate", ((CodeSettings) adapter.getItem(position)).getUrlState());
                    // isnewscan is false because the record is opened from the history list.
                    intent.putExtra("isnewscan", false);
                    startActivity(intent);
                } else {
                    // In selection mode a tap toggles the item's mark and keeps selectedCount in
                    // step.
                    if (historyItems.get(position).isSelected()) {
                        historyItems.get(position).setSelected(false);
                        selectedCount--;
                        listener.onSelectionChanged(adapter);
                        adapter.notifyDataSetChanged();
                    } else {
                        historyItems.get(position).setSelected(true);
                        selectedCount++;
                        // When marking, the listener is told only once every item is marked, for
                        // example 3 of 3. When unmarking, it is told every time.
                        if (selectedCount == historyItems.size()) {
                            listener.onSelectionChanged(adapter);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Both cases are guarded, because rootView and the adapter exist only after onCreateView,
        // and the pager may mark this page visible before that.
        if (isVisibleToUser && viewCreated) {
            Logger.info("history fragment", "is user visible hint : true");
            loadHistory(0);
            updateEmptyView();
        }else {
            if (viewCreated){
                Logger.info("history fragment", "is user visible hint : false");
                loadHistory(0);
                updateEmptyView();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reloading on pause drops all marks and resets selectedCount to 0.
        loadHistory(0);
        updateEmptyView();
        Logger.error("history fragment onPause", "true");
    }

    public void deleteSelected() {
        if (selectedCount != 0) {
            HistoryDao dao = new HistoryDao(getActivity());
            int i = 0;
            // i is not advanced after a removal, because the next item slides into index i.
            // Example: [A*, B, C*] with count 2: A is removed at 0, B is skipped so i becomes 1, C
            // is removed, and the list ends as [B] with count 0. Each removed record is also
            // deleted from the database by its timestamp.
            while (selectedCount > 0) {
                if (historyItems.get(i).isSelected()) {
                    dao.deleteHistoryByTimestamp(historyItems.get(i).getTimestamp());
                    historyItems.remove(i);
                    selectedCount--;
                } else {
                    i++;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    public void selectAll() {
        for (int i = 0; i < historyItems.size(); i++) {
            historyItems.get(i).setSelected(true);
        }
        // Every item is now marked, so isAllSelected returns true. The listener is not notified
        // here.
        selectedCount = historyItems.size();
        adapter.notifyDataSetChanged();
    }

    public void clearSelection() {
        // Guarded so it can run before onCreateView, because setSelectionMode may call it then.
        if (historyItems != null && adapter != null) {
            for (int i = 0; i < historyItems.size(); i++) {
                historyItems.get(i).setSelected(false);
            }
            selectedCount = 0;
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isAllSelected() {
        // Also true for an empty list with nothing marked, since 0 == 0.
        return selectedCount == historyItems.size();
    }

    public boolean isSelectionMode() {
        // Needs onCreateView to have run, since the adapter is created there.
        return adapter.isSelectionMode();
    }

    public void setSelectionMode(boolean mode) {
        if (adapter != null) {
            adapter.setSelectionMode(mode);
            clearSelection();
        }
    }

    public void filterHistory(String keyword, String order) {
        if (!historyItems.isEmpty()) {
            historyItems.clear();
        }
        // The list is replaced by the store's result for the keyword, and the order is passed with
        // a leading space. The old list object is emptied first, and the new items carry no marks.
        historyItems = historyStore.getSimpleHistoryOrdered(keyword, " " + order);
        adapter.setItems(historyItems);
        adapter.notifyDataSetChanged();
    }

    public void updateEmptyView() {
        // Needs rootView and listener, so it works only after onCreateView. onListEmpty fires on
        // every call that finds the list empty.
        if (historyItems.isEmpty()) {
            rootView.findViewById(R.id.fragment_null_list_layout).setVisibility(View.VISIBLE);
            listener.onListEmpty();
        }else {
            rootView.findViewById(R.id.fragment_null_list_layout).setVisibility(View.GONE);
        }
    }

    public ArrayList<CodeSettings> getHistoryItems() {
        // Returns the live list rather than a copy, so any change shows in the adapter.
        return historyItems;
    }

    public int getSelectedCount() {
        return selectedCount;
    }
}
