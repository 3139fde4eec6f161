/*
 * Backs the settings list with the caller's list of SettingsLayoutData, choosing one of two row
 * layouts by each item's type and refilling recycled rows with the item's text and, for type 1,
 * its description; add appends an item and tells the list to redraw.
 */
package com.galdavik.remotexanywhere;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Settings rows: a type 0 row shows its text, a type 1 row its text and its description.
 */
public class SettingsLayoutAdapter extends BaseAdapter {
    /**
     * The caller's own list, not a copy, so its later changes are seen here, but only add notifies
     * the view.
     */
    private ArrayList<SettingsLayoutData> mDataList;

    public SettingsLayoutAdapter(ArrayList<SettingsLayoutData> dataList) {
        mDataList = dataList;
    }

    public void add(SettingsLayoutData data) {
        mDataList.add(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, which is what the tests' clickRow passes as the id.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Every item's type must be 0 or 1, because the list keeps recycled rows per type in that
        // range.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mDataList.get(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingsLayoutData data = mDataList.get(position);
        View view = convertView;
        if (view == null) {
            // The layout is picked only on inflation; a recycled convertView comes from the same
            // view type, so a type 1 row always has list_item_content.
            int layout = (1 == data.getType()) ? R.layout.list_item_textview : R.layout.list_item;
            view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }
        ((TextView) view.findViewById(R.id.list_item_text)).setText(data.getText());
        if (1 == data.getType()) {
            ((TextView) view.findViewById(R.id.list_item_content)).setText(data.getDesc());
        }
        return view;
    }
}
