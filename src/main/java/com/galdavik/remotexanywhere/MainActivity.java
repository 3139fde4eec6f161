/*
 * Main remote-control screen, which talks to the shared Gateway. onCreate hands m_handler to
 * Gateway and wires the touch listeners. It then loads the stored gateway URL or, when none is
 * stored, opens the QR scanner, and sizes the layout to a 720x1280 aspect ratio. A successful load
 * posts GATEWAY_CONNECT, and the handler calls connect, then reacts to the connection state with
 * sound, vibration and the board background. Player info, title and point messages from Gateway
 * update the labels and button images. onTouch turns each press of buttons 1 to 11 into a
 * CMD_REMOTEX_BTN request carrying the button number, and opens the player list or settings
 * screens.
 */
package com.galdavik.remotexanywhere;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnTouchListener {
    private TextView mTitle;

    /**
     * Gateway posts to this handler, and these "what" codes are shared with it. onResume also
     * replays GATEWAY_CONNECTED or GATEWAY_DISCONNECTED, so the sound and vibration repeat on
     * every resume.
     */
    public Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Util.log("MainActivity", String.format("message:%s", msg));
            // msg.obj is cast per code, so Gateway must send a JSONObject for DATA_RECEIVED and
            // PLAYER_UPDATE, a String for PLAYER_TITLE and an Integer for USER_POINT.
            switch (msg.what) {
                case Gateway.GATEWAY_LOADING:
                    Util.log("MainActivity", "loading ..");
                    break;

                case Gateway.GATEWAY_LOADED:
                    Util.log("MainActivity", "loaded");
                    break;

                case Gateway.GATEWAY_CONNECT:
                    Util.log("MainActivity", "connect");
                    // Reached after a successful load, through the callback in load.
                    Gateway.instance().connect(null);
                    break;

                case Gateway.GATEWAY_CONNECTING:
                    Util.log("MainActivity", "connecting ..");
                    break;

                case Gateway.GATEWAY_CONNECTED:
                    Util.log("MainActivity", "connected");
                    // A connection the gateway already closed (a wrong PIN) must not reconnect.
                    if (Gateway.instance().isConnected())
                        Gateway.instance().requestServerInfo();

                    Sound.getInstance().play(getApplicationContext(), R.raw.ding);
                    Vibrate.getInstance(getApplicationContext()).play(500);

                    // The board image is the visible connection indicator: board_on here,
                    // board_off on disconnect.
                    setBackgroundOnOff(true);
                    break;

                case Gateway.GATEWAY_DISCONNECTED:
                    Util.log("MainActivity", "Disconnected");
                    Sound.getInstance().play(getApplicationContext(), R.raw.ding);
                    Vibrate.getInstance(getApplicationContext()).play(500);

                    setBackgroundOnOff(false);
                    break;

                case Gateway.GATEWAY_DATA_RECEIVED:
                    Util.log("MainActivity", "Data received");
                    JSONObject data = (JSONObject)msg.obj;
                    // Received JSON goes back to Gateway to handle instead of being parsed here.
                    Gateway.instance().dataHandler(data);
                    break;

                case Gateway.GATEWAY_PLAYER_UPDATE:
                    JSONObject object = (JSONObject)msg.obj;
                    loadPlayerInfo(object);
                    break;

                case Gateway.GATEWAY_PLAYER_TITLE:
                    String title = (String)msg.obj;
                    updateTitle(title);
                    break;

                case Gateway.GATEWAY_USER_POINT:
                    // Unboxing here throws if msg.obj is null or not an Integer.
                    int point = (Integer)msg.obj;
                    updatePoint(point);
                    break;
            }

            super.handleMessage(msg);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is stored, so the static field never references this activity
        // after it is destroyed.
        Util.context = this.getApplicationContext();

        // Set before load or qrcode runs, so messages sent through Gateway from here on reach this
        // activity's handler.
        Gateway.instance().m_handler = this.m_handler;

        Log.i("MainActivity", "onCreate");
        setContentView(R.layout.activity_main);

        // set RepeatListener for all middle button.
        for (int i = 1; i <= 11; i++) {
            // Resolves button_1 to button_11 by name; ids that don't resolve give no view and are
            // skipped.
            int id = this.getResources().getIdentifier("button_"+String.valueOf(i), "id", this.getPackageName());
            ImageButton button = (ImageButton)findViewById(id);
            if (button != null) {
                // The eleven numbered buttons get a RepeatListener built with this activity, while
                // player list and settings below use the activity itself as the listener.
                button.setOnTouchListener(new RepeatListener(400, 200, this));
            }
        }

        ImageButton button = (ImageButton)findViewById(R.id.button_player_list);
        if(button != null)
            button.setOnTouchListener(this);

        button = (ImageButton)findViewById(R.id.button_settings);
        if(button != null)
            button.setOnTouchListener(this);

        User.getInstance().getUserInfo(this);

        String gateway_url = Data.getInstance().getGatewayUrl();
        // With no stored gateway URL, the user must scan one first; the scanner starts with
        // request code 0.
        if (gateway_url == null || gateway_url.isEmpty()) {
            qrcode();

        } else {
            load(gateway_url);
        }

        // Dynamically set layout according device resolution.
        DisplayMetrics metrics   = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int  deviceWidth  = metrics.widthPixels;
        int  deviceHeight = metrics.heightPixels;
        // Compared with 720/1280 = 0.5625. When the ratios are equal, neither branch runs and the
        // XML layout stays as is.
        float  deviceRatio  = (float)deviceWidth / (float)deviceHeight;
        int standardWidth = 720;
        int standardHeight = 1280;
        float standardSliderRatio = (float)standardWidth/(float)standardHeight;

        if (deviceRatio > standardSliderRatio) {  //left margin and right margin.
            LinearLayout parent    = (LinearLayout)findViewById(R.id.RelativeLayout_main);
            LinearLayout leftMarg = (LinearLayout)findViewById(R.id.main_linearlayout_left_margin);
            LinearLayout rightMarg = (LinearLayout)findViewById(R.id.main_linearlayout_right_margin);
            LinearLayout content  = (LinearLayout)findViewById(R.id.main_linearlayout_content);

            // Weights are in pixels, with the weight sum set to the width. For example, 1200x1920
            // gives margin = 1200 - 1920*0.5625 = 120, so weights are 60 + 1080 + 60 = 1200, and
            // the content keeps the 0.5625 ratio.
            float  margin = deviceWidth - (deviceHeight * standardSliderRatio);
            parent.setWeightSum(deviceWidth);
            LinearLayout.LayoutParams layout_param_center       = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT , deviceWidth - margin);
            LinearLayout.LayoutParams layout_param_left_margin  = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT , margin/2f);
            LinearLayout.LayoutParams layout_param_right_margin = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT , margin/2f);
            leftMarg.setLayoutParams(layout_param_left_margin);
            rightMarg.setLayoutParams(layout_param_right_margin);
            content.setLayoutParams(layout_param_center);

        } else if (deviceRatio < standardSliderRatio) { //top margin
            LinearLayout content   = (LinearLayout)findViewById(R.id.main_linearlayout_content);
            LinearLayout topMarg = (LinearLayout)findViewById(R.id.main_linearlayout_top_margin);

            // For example, 720x1520 gives margin = 1520 - 720/0.5625 = 240, with 1280 left for the
            // board, out of a weight sum of 1520.
            float   margin = deviceHeight - (deviceWidth * (1.0f / standardSliderRatio));
            content.setWeightSum(deviceHeight);
            // Only the top margin view gets this weight; the center layout gets the rest, so the
            // two add up to the deviceHeight weight sum.
            LinearLayout.LayoutParams layout_param_top_and_bottom_margin = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, margin);
            LinearLayout.LayoutParams layout_param_content       = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, deviceHeight - margin);
            topMarg.setLayoutParams(layout_param_top_and_bottom_margin);
            findViewById(R.id.main_center_layout).setLayoutParams(layout_param_content);
        }
    }

    private void initialize() {
        // Runs on each resume, so views are looked up again after the activity returns.
        refresh();
    }

    private void finalyze() {
    }

    private void intro() {
        Intent intent = new Intent(this, IntroActivity.class);
        startActivity(intent);

    }

    private void settings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void refresh() {
        mTitle = (TextView)findViewById(R.id.main_point_text);
    }

    private void playerlist() {
        Intent intent = new Intent(this, PlayerListActivity.class);
        startActivity(intent);
    }

    private void qrcode() {
        Intent intent = new Intent(this, ScannerActivity.class);
        startActivityForResult(intent,  0);
    }

    @Override
    protected void onPause() {
        finalyze();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initialize();

        // Reapplies the current player's buttons and description when coming back, for example
        // from the player list screen.
        String player_name = Data.getInstance().getCurrentPlayerName();
        if (player_name != null && !player_name.isEmpty()) {
            JSONObject object = Gateway.instance().findPlayer(player_name);
            loadPlayerInfo(object);
        }

        // Sends the current state again so the board background matches the connection after any
        // time spent on another screen.
        if (Gateway.instance().isConnected()) {
            Gateway.instance().sendMessage(Gateway.GATEWAY_CONNECTED, null);

        } else {
            Gateway.instance().sendMessage(Gateway.GATEWAY_DISCONNECTED, null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        int id = item.getItemId();
        // This item id is consumed without any action; other ids go to the default handling.
        if (id == R.id.scanner_linear_layout) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Expects "desc" plus a "button" array whose entries have "no", "icon" and "desc". A
     * JSONException stops the loop, keeping changes already made to earlier buttons, and the
     * method returns true either way.
     */
    public boolean loadPlayerInfo(JSONObject object) {
        try {
            String desc   = object.getString("desc");
            TextView textview = (TextView)findViewById(R.id.text_player_description);
            // An empty description leaves the previous text in place.
            if (textview != null && !desc.isEmpty()) {
                textview.setText(desc);
            }

            JSONArray buttons = object.getJSONArray("button");
            int length = buttons.length();
            Resources res = getResources();
            for (int i=0; i<length; i++) {
                JSONObject buttonInfo = buttons.getJSONObject(i);
                String no = buttonInfo.getString("no");
                String icon = buttonInfo.getString("icon");
                String buttonDesc = buttonInfo.getString("desc");

                // "no" selects both the button_<no> and label_<no> views, for example no "3"
                // updates button_3 and label_3.
                int id = res.getIdentifier("button_"+no, "id", getPackageName());
                ImageButton btn = (ImageButton)findViewById(id);

                id = res.getIdentifier("label_"+no, "id", getPackageName());
                TextView tv = (TextView)findViewById(id);

                Util.log("ButtonImage", String.format("no : [%s] iconName : [%s]", no, icon));

                if (btn != null) {
                    try {
                        // Needs both <icon>_off and <icon>_on drawables. If either is missing,
                        // getIdentifier gives 0, getDrawable throws NotFoundException, and the
                        // button keeps its old image and tag.
                        Drawable off = res.getDrawable(res.getIdentifier(icon+"_off", "drawable", getPackageName()));
                        Drawable on = res.getDrawable(res.getIdentifier(icon+"_on", "drawable", getPackageName()));

                        StateListDrawable stateList = Util.imageChange(off, on);
                        btn.setImageDrawable(stateList);
                        // The tag holds the icon name, which onTouch uses to swap to the _on and
                        // _off images.
                        btn.setTag(icon);

                    } catch (Resources.NotFoundException ex) {
                        ex.printStackTrace();
                    }
                }

                if (tv != null) {
                    try {
                        tv.setText(buttonDesc);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return true;
    }

    public boolean updateTitle(String title) {
        TextView tv = (TextView)findViewById(R.id.text_player_title);
        // Returns false, changing nothing, when the view is missing or the title is empty.
        if (tv != null && !title.isEmpty()) {
            tv.setText(title);
            return true;
        }
        return false;
    }

    public boolean updatePoint(int point) {
        TextView label = (TextView)findViewById(R.id.main_point_text);
        if (label != null) {
            // Integer division drops the remainder, so 1599 shows as 15.
            int value = point/100;
            label.setText(String.valueOf(value));
            return true;
        }
        return false;
    }

    private void load(String url) {
        // The callback only chooses between connecting and rescanning; loading itself is left to
        // Gateway.
        Gateway.instance().load(url, new Gateway.DoneCallback() {
            @Override
            public void done(boolean success, String message) {
                if (success == true) {
                    // GATEWAY_CONNECT makes the handler call connect. A failed load sends the user
                    // back to the scanner.
                    Gateway.instance().sendMessage(Gateway.GATEWAY_CONNECT, this);

                } else {
                    qrcode();
                }
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent e) {
        ImageView light_view = (ImageView)findViewById(R.id.main_right);
        // On press: sound, a 50 ms vibration, the light turned on, the pressed image, then the
        // action for the view. Release or cancel only restores the light and the image.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            Sound.getInstance().play(this.getApplicationContext(), R.raw.down);
            Vibrate.getInstance(getApplicationContext()).play(50);
            if (light_view != null)
                light_view.setImageResource(R.drawable.light_on);

            // Only buttons tagged by loadPlayerInfo swap images; untagged ones keep their current
            // drawable.
            if (view.getTag() != null) {
                int id = this.getResources().getIdentifier(view.getTag()+"_on", "drawable", this.getPackageName());
                ((ImageView) view).setImageResource(id);
            }

            switch (view.getId()) {
                case R.id.button_11:
                case R.id.button_10:
                case R.id.button_9:
                case R.id.button_8:
                case R.id.button_7:
                case R.id.button_6:
                case R.id.button_5:
                case R.id.button_4:
                case R.id.button_3:
                case R.id.button_2:
                case R.id.button_1:
                    // Fall-through counts from the entry case down to button_2, so button_1 gives
                    // 1, button_4 gives 1+3 = 4 and button_11 gives 11.
                    int number = 1;
                    switch (view.getId()) {
                        case R.id.button_11:number++;
                        case R.id.button_10:number++;
                        case R.id.button_9: number++;
                        case R.id.button_8: number++;
                        case R.id.button_7: number++;
                        case R.id.button_6: number++;
                        case R.id.button_5: number++;
                        case R.id.button_4: number++;
                        case R.id.button_3: number++;
                        case R.id.button_2: number++;
                    }
                    // The button number is sent as a decimal string.
                    Gateway.instance().request(RemoteXClient.CMD_REMOTEX_BTN, String.valueOf(number));
                    break;

                case R.id.button_player_list:
                    playerlist();
                    break;

                case R.id.button_settings:
                    settings();
                    break;
            }

        } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            if (light_view != null)
                light_view.setImageResource(R.drawable.light_off);

            if (view.getTag() != null) {
                int id = this.getResources().getIdentifier(view.getTag()+"_off", "drawable", this.getPackageName());
                ((ImageView) view).setImageResource(id);
            }
        }

        // Returning false lets the button's own touch handling still run, so its pressed state and
        // clicks still work.
        return false;
    }

    private void setBackgroundOnOff(boolean on) {
        // Changes nothing when the center layout view is missing.
        LinearLayout ll_center = (LinearLayout)findViewById(R.id.main_center_layout);
        if (ll_center != null) {
            if (on == true) {
                ll_center.setBackgroundResource(R.drawable.board_on);
            } else {
                ll_center.setBackgroundResource(R.drawable.board_off);
            }
        }
    }
}
