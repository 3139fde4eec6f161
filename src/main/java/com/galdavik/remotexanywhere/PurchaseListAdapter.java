/*
 * Turns a list of PurchaseListItemData into shop rows, inflating purchase_list_item only when the
 * list offers no recycled row and then writing the item's name and price into it.
 */
package com.galdavik.remotexanywhere;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the points shop: the item's name and its price.
 */
public class PurchaseListAdapter extends ArrayAdapter<PurchaseListItemData> {

    public PurchaseListAdapter(Context context, ArrayList<PurchaseListItemData> dataList) {
        super(context, R.layout.purchase_list_item, dataList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row already holds both text views, so only a missing row is inflated; passing
        // false leaves attaching it to the ListView.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.purchase_list_item, parent, false);
        }
        PurchaseListItemData data = getItem(position);
        ((TextView) view.findViewById(R.id.purchase_item_name)).setText(data.getName());
        ((TextView) view.findViewById(R.id.purchase_item_value)).setText(data.getValue());
        return view;
    }
}
