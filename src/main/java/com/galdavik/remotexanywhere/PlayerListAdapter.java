/*
 * Binds an array of player descriptions to player_list_item rows: ArrayAdapter fills each row's
 * text, and this class then sets the row's radio button from the ListView's checked state for that
 * position.
 */
package com.galdavik.remotexanywhere;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

/**
 * One row per player description; the radio button shows whether the list has the row checked.
 */
public class PlayerListAdapter extends ArrayAdapter<String> {

    public PlayerListAdapter(Context context, String[] values) {
        super(context, R.layout.player_list_item, R.id.player_list_item_text, values);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        RadioButton radio = (RadioButton) view.findViewById(R.id.player_list_radio_btn);
        // The cast means this adapter works only inside a ListView, and the radio is updated only
        // when a row is rebound, so a new checked item appears once the list redraws its rows.
        radio.setChecked(((ListView) parent).isItemChecked(position));
        return view;
    }
}
