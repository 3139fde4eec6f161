/*
 * Base for the app's Robolectric tests: before each test it calls StandIns.start, resets the
 * gateway's record, points Util.context at this test's application and clears the singletons the
 * app holds in static fields, along with the static session and access token, so nothing carries
 * over from an earlier test. After each test it drops any gateway connection, stops Volley's
 * request queue and waits until the gateway reports the app gone. The static helpers drive screens
 * as a user would and read back text, drawables, sounds, vibration and the commands the gateway
 * received.
 */
package com.galdavik.remotexanywhere;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.facebook.AccessToken;
import com.kakao.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandIns;

/** Starts the stand-ins and gives each test a fresh app: its singletons belong to one application. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void freshApp() throws Exception {
        StandIns.start();
        StandIns.gateway.reset();
        // Robolectric creates a new Application for each test, so Util.context must be set to this
        // test's one.
        Util.context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(Gateway.class, "m_gateway", null);
        ReflectionHelpers.setStaticField(Data.class, "m_data", null);
        ReflectionHelpers.setStaticField(User.class, "mUser", null);
        ReflectionHelpers.setStaticField(Util.class, "req", null);
        ReflectionHelpers.setStaticField(Util.class, "imageLoader", null);
        ReflectionHelpers.setStaticField(Sound.class, "m_class", null);
        ReflectionHelpers.setStaticField(Vibrate.class, "mThis", null);
        ReflectionHelpers.setStaticField(KakaoStory.class, "mKakaoStory", null);
        ReflectionHelpers.setStaticField(Session.class, "currentSession", null);
        // Clearing these leaves each test with no current session and no access token.
        AccessToken.setCurrentAccessToken(null);
    }

    @After
    public void stopApp() {
        if (Gateway.instance().isConnected()) {
            Gateway.instance().disconnect(null);
        }
        // The queue is read straight from the field, so a test that made no request does not
        // create one here; stop ends Volley's dispatcher threads.
        RequestQueue queue = ReflectionHelpers.getStaticField(Util.class, "req");
        if (queue != null) {
            queue.stop();
        }
        // Waiting for the gateway to see the disconnect keeps this test's connection from being
        // counted by the next test after its reset.
        StandIns.await("the gateway to see the app leave", () -> !StandIns.gateway.isConnected());
    }

    /** Stores the settings that the PC stand-in's QR code carries, as the scanner would. */
    static void storeGateway(String pin) {
        Data.getInstance().setGatewayUrl(StandIns.gatewayUrl(StandIns.PC_ID));
        Data.getInstance().setPin(pin);
        Data.getInstance().setLocalIp("127.0.0.1");
        Data.getInstance().setLocalPort(StandIns.gateway.port());
    }

    /** The main screen connected to the stored gateway, showing the PC's selected player. */
    static MainActivity connectedMain() {
        storeGateway(StandIns.PIN);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for this text means the app has connected and shown the PC's answer before the
        // caller acts.
        StandIns.await("the selected player", () -> text(main, R.id.text_player_description).equals("Windows Media Player"));
        return main;
    }

    static ShadowSoundPool sounds() {
        // Reads the pool from the Sound singleton's private m_soundPool field, so tests see the
        // pool the app plays through.
        return shadowOf((SoundPool) ReflectionHelpers.getField(Sound.getInstance(), "m_soundPool"));
    }

    static Vibrator vibrator() {
        return (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** Lets real time pass, the main looper running, so that what would still arrive has arrived. */
    static void settle() {
        // Waits on the wall clock rather than the looper's clock, because answers come over real
        // sockets.
        long later = System.currentTimeMillis() + 1500;
        StandIns.await("a while", () -> System.currentTimeMillis() > later);
    }

    /** Taps the settings row at this position, as a user does. */
    static void clickRow(SettingsActivity settings, int position) {
        ListView rows = settings.findViewById(R.id.listview);
        // getChildAt counts laid-out children, so position must be a visible row; the id passed is
        // the position, matching SettingsLayoutAdapter.getItemId.
        rows.performItemClick(rows.getChildAt(position), position, position);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, the touch lands at (1, 1) with no meta
        // keys, and dispatchTouchEvent reaches any touch listener on the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    static int drawableRes(android.graphics.drawable.Drawable drawable) {
        // Gives the resource id a drawable was created from, so tests can compare with R.drawable
        // constants.
        return shadowOf(drawable).getCreatedFromResId();
    }

    static long count(String command) {
        // Holds the list's lock for the whole stream, so an append made under the same lock cannot
        // interleave with the count.
        synchronized (StandIns.gateway.received) {
            return StandIns.gateway.received.stream().filter(command::equals).count();
        }
    }
}
