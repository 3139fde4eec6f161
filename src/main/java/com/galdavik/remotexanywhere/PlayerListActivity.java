/*
 * Lists player profiles read as a JSON string from the Data singleton, shows each profile's
 * description in a single-choice list with the current player checked, and on a tap sends the
 * chosen profile's name through Gateway. mNameList holds the names in the same order as the shown
 * descriptions, so a row position indexes it directly. The confirm button only closes the screen.
 */
package com.galdavik.remotexanywhere;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerListActivity extends Activity implements AdapterView.OnItemClickListener
{
    private List<String> mNameList;
    private JSONObject mPlayerList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_list);

        TextView titleBar = (TextView) findViewById(R.id.titlebar);
        titleBar.setText(R.string.title_activity_player_list);
        ListView lv = (ListView) findViewById(R.id.playerlistview);
        ImageButton btnOK = (ImageButton) findViewById(R.id.playerlist_confirm_btn);
        if( btnOK != null )
        {
            btnOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });
        }
        List<String> listValue = new ArrayList<String>();
        mNameList = new ArrayList<String>();

        int selected = -1;
        try
        {
            String list = Data.getInstance().getPlayerList();
            // With no stored list the method returns before an adapter or click listener is set,
            // leaving the list view empty.
            if( list == null )
            {
                return;
            }
            // An empty string skips parsing, leaving mPlayerList null so the placeholder rows
            // below are shown.
            if( !list.isEmpty() )
            {
                mPlayerList = new JSONObject(list);
                if( mPlayerList.has("value") )
                {
                    JSONArray playerList = mPlayerList.getJSONArray("value");
                    for( int i = 0; i < playerList.length(); i++ )
                    {
                        JSONObject player = playerList.getJSONObject(i);
                        // Entries without "name" are skipped entirely, so descriptions and names
                        // are added together and stay index-aligned; a missing "desc" shows as an
                        // empty row.
                        if( player.has("name") )
                        {
                            String desc = player.has("desc") ? player.getString("desc") : "";
                            listValue.add(desc);

                            String name = player.getString("name");

                            if( name.equals(Data.getInstance().getCurrentPlayerName()) )
                            {
                                // Taking the size before the add gives this entry's index: with
                                // two names already stored, the current player becomes row 2.
                                selected = mNameList.size();
                            }
                            mNameList.add(player.getString("name"));

                        }
                    }
                }
            }
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
        // test code
        if( mPlayerList == null || mPlayerList.length() < 1 )
        {
            // Placeholder rows appear only when no JSON object was parsed or it has no keys;
            // mNameList is then empty, so the position check in onItemClick sends nothing for
            // them.
            listValue.add("Test1");
            listValue.add("Test2");
            listValue.add("Test3");
        }
        String[] values = listValue.toArray(new String[listValue.size()]);
        PlayerListAdapter adapter = new PlayerListAdapter(this, values);
        // test code

        lv.setAdapter(adapter);
        // Single choice mode lets setItemChecked below mark the current player's row.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        lv.setOnItemClickListener(this);
        if( selected > -1 )
        {
            lv.setItemChecked(selected, true);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        view.setSelected(true);
        ((PlayerListAdapter) parent.getAdapter()).notifyDataSetChanged();
        // Sends the chosen player's name, not its description, with CMD_REMOTEX_SETPROFILE.
        if( position < mNameList.size() )
            Gateway.instance().request(RemoteXClient.CMD_REMOTEX_SETPROFILE, mNameList.get(position));
    }
}
