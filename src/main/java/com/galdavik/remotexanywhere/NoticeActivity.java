/*
 * Shows a server-fed list of notices in an expandable list, one group per notice with its date.
 * onCreate opens a cancelable progress dialog and starts a GET request. The success listener turns
 * the JSON "list" array into NoticeListParent groups, each holding one text child followed by one
 * image child per image URL, and installs a NoticeListAdapter; the error listener only dismisses
 * the dialog and logs. Both listeners and onDestroy share the dialog field, and onDestroy also
 * cancels queued requests tagged with this activity. onWindowFocusChanged pins the group expand
 * indicator near the screen's right edge.
 */
package com.galdavik.remotexanywhere;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends Activity
{
    private final String URL_NOTICE = "http://api.example/api/remotex/notice.list.php";
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        TextView titlebar = (TextView) findViewById(R.id.titlebar);
        titlebar.setText(R.string.notice_title);

        // Indeterminate and cancelable by the user; kept in mDialog so whichever listener fires,
        // and onDestroy, can dismiss it.
        mDialog = ProgressDialog.show(this, null,
                getString(R.string.notice_loading), true, true);
        // The language code is sent as the lang query parameter of the notice request.
        Util.requestJson(this, Request.Method.GET, URL_NOTICE + "?lang=" + Util.getLanguageCode(), noticeRequestSuccess(this), requestErrorListener());
        // Applies the indicator bounds right away instead of waiting for the window's first focus
        // change.
        this.onWindowFocusChanged(false);
    }

    Response.Listener<JSONObject> noticeRequestSuccess(final Context context)
    {
        return new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // The list is built only when the API check passes and "list" is present and not
                // JSON null; otherwise the screen stays empty, but the dialog is still dismissed
                // below.
                if( Util.APIErrorCheck(response)==true && response.has("list") && !response.isNull("list") )
                {
                    try
                    {
                        JSONArray list = response.getJSONArray("list");
                        ArrayList<NoticeListParent> parentArrayList = new ArrayList<NoticeListParent>();
                        for( int i=0; i<list.length(); i++ )
                        {
                            JSONObject notice = list.getJSONObject(i); // notice = { "title": "title", "content": "content", "created_time": "YYYY-MM-DD HH:MM:SS" }
                            JSONArray images;
                            // A missing or null images field becomes an empty array, so the loop
                            // below adds no image children.
                            if( notice.has("images") && !notice.isNull("images") )
                                images = notice.getJSONArray("images"); // images = [ image URL, ... ]
                            else
                                images = new JSONArray();

                            // getString throws JSONException when a key is missing, which abandons
                            // the whole list, so no adapter is set even for notices parsed
                            // earlier.
                            String title = notice.getString("title");
                            String content = notice.getString("content");
                            String date = notice.getString("created_time");
                            // Keeps only the date part: "YYYY-MM-DD HH:MM:SS" splits on the space
                            // into "YYYY-MM-DD"; a value with no space is kept whole.
                            date = date.split(" ")[0];
                            ArrayList<NoticeListChild> children = new ArrayList<NoticeListChild>();
                            // The text child is always added first, so within a group the content
                            // precedes its images.
                            children.add(new NoticeListChild(NoticeListChild.TYPE_TEXT, content));

                            for( int j=0; j<images.length(); j++ )
                            {
                                String imgURL = images.get(j).toString();
                                children.add(new NoticeListChild(NoticeListChild.TYPE_IMAGE, imgURL));
                            }

                            NoticeListParent parent = new NoticeListParent(title, date, children);
                            parentArrayList.add(parent);
                        }

                        ExpandableListView listView = (ExpandableListView) findViewById(R.id.notice_list_view);
                        NoticeListAdapter adapter = new NoticeListAdapter(context, parentArrayList);
                        listView.setAdapter(adapter);
                    }
                    catch( JSONException e )
                    {
                        e.printStackTrace();
                    }
                }
                mDialog.dismiss();
            }
        };
    }

    Response.ErrorListener requestErrorListener()
    {
        return new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                mDialog.dismiss();
                Util.log("Notice", String.format("error: get notice error [%s]", error.toString()));
            }
        };
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        RequestQueue queue = Util.getHttpQueue(this);
        queue.cancelAll(this);
        mDialog.dismiss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        ExpandableListView list_view = (ExpandableListView) findViewById(R.id.notice_list_view);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        int width = outMetrics.widthPixels;

        int indicator_size = GetPixelFromDips(44);
        int indicator_padding = GetPixelFromDips(10);
        // With a width of 1080 px and density 2.0, size is 88 and padding 20, giving right 1060
        // and left 972.
        final int indicator_right = width - indicator_padding;
        final int indicator_left = indicator_right - indicator_size;

        // From API 18 the relative variant is used, which takes the same values as start and end
        // bounds rather than left and right.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            list_view.setIndicatorBounds(indicator_left, indicator_right);
        }
        else
        {
            list_view.setIndicatorBoundsRelative(indicator_left, indicator_right);
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, so 44 dips at density 1.5 gives
     * 66.5 and becomes 66.
     */
    public int GetPixelFromDips(float dips)
    {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dips * scale + 0.5f);
    }
}
