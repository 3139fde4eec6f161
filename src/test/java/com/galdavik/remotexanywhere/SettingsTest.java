/*
 * Walks the settings screens as a user reaches them: from MainActivity's settings button into
 * SettingsActivity, then each row's screen, the contact dialog and its mail, the company page, the
 * touch settings and the version check. Started activities are read with Robolectric's
 * getNextStartedActivity, which removes each intent it returns, so every check sees only the start
 * its own click caused. The touch settings case also connects to the gateway and presses a key, to
 * show that sound and vibration stay silent while switched off. The version case changes the
 * shared web API's answer for one click.
 */
package com.galdavik.remotexanywhere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;

public class SettingsTest extends AppTestBase {

    /** The main screen's settings button opens settings, as a user reaches them. */
    private SettingsActivity settingsFromTheMainScreen() {
        // Gateway settings with PIN 4321 are stored before MainActivity is built, so it opens with
        // a gateway to use.
        storeGateway(StandIns.PIN);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        touch(main.findViewById(R.id.button_settings), MotionEvent.ACTION_DOWN);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Gives the short class name of the next started activity, such as .NoticeActivity for a class
     * in the app's own package, or null when nothing was started.
     */
    private static String started(SettingsActivity settings) {
        Intent intent = shadowOf(settings).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    @Test
    public void listsTheSevenRowsAndEachOpensItsScreen() {
        SettingsActivity settings = settingsFromTheMainScreen();
        ListView rows = settings.findViewById(R.id.listview);
        assertEquals(7, rows.getCount());
        assertEquals("Notices", ((TextView) rows.getChildAt(0).findViewById(R.id.list_item_text)).getText());
        // Row 6 shows the app's version, 1.0.0, which the version check compares with the web
        // API's.
        assertEquals("1.0.0", ((TextView) rows.getChildAt(6).findViewById(R.id.list_item_content)).getText());

        // One entry for each of rows 0 to 5; row 4, contact, expects null because it opens a
        // dialog rather than an activity, and row 6, the version check, is left out of the loop.
        String[] expected = {".NoticeActivity", ".PurchaseActivity", ".ScannerActivity", ".CompanyInfoActivity", null, ".TouchSettingActivity"};
        for (int i = 0; i < expected.length; i++) {
            clickRow(settings, i);
            assertEquals("row " + i, expected[i], started(settings));
        }
        // Row 5 starts an activity, not a dialog, so the dialog row 4 opened is still the latest
        // after the loop.
        AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(settings.getResources().getStringArray(R.array.contact_items), shadowOf(contact).getItems());
    }

    @Test
    public void companyInfoShowsItsTitleAndLoadsItsPage() {
        CompanyInfoActivity info = Robolectric.buildActivity(CompanyInfoActivity.class).setup().get();
        assertEquals("Company info", text(info, R.id.titlebar));
        WebView web = info.findViewById(R.id.company_info_webview);
        // The WebView shadow records the URL asked for; service.example is one of the hosts
        // HostRouting sends to the local web API.
        assertEquals("http://service.example/company.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void contactOpensAMailToSupportWithTheDeviceDetails() {
        SettingsActivity settings = settingsFromTheMainScreen();
        // Row 4 opens the contact dialog, and its item 1 starts the mail.
        clickRow(settings, 4);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@service.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("[RemoteX Anywhere] Question about points", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body doubles as the failure message, so a miss prints the whole mail; the UUID line
        // must match Util.uuidToString exactly.
        assertTrue(body, body.contains("App Name : RemoteX Anywhere") && body.contains("Os Version : ")
                && body.contains("Model : ") && body.contains("UUID : " + Util.uuidToString()));
    }

    @Test
    public void touchSettingsOpenQuietlySilenceTheKeysAndPreviewWhenSwitchedOn() {
        // Built directly with the stored defaults, both toggles on.
        TouchSettingActivity touch = Robolectric.buildActivity(TouchSettingActivity.class).setup().get();
        ToggleButton sound = touch.findViewById(R.id.touch_setting_sound_toggle);
        ToggleButton vibrate = touch.findViewById(R.id.touch_setting_vibrate_toggle);
        assertTrue(sound.isChecked() && vibrate.isChecked());
        Vibrator vibrator = vibrator();
        // Opening with the defaults gives no preview.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        // Sound is switched off through the touch_setting_sound view and vibration through its
        // toggle itself.
        touch.findViewById(R.id.touch_setting_sound).performClick();
        vibrate.performClick();
        // Both switches are read back from the shared Sound and Vibrate objects.
        assertFalse(Sound.getInstance().getPlay(touch));
        assertFalse(Vibrate.getInstance(touch).getPlay());
        // A fresh activity must show both off with star_off backgrounds, so the setting outlives
        // the activity.
        touch = Robolectric.buildActivity(TouchSettingActivity.class).setup().get();
        sound = touch.findViewById(R.id.touch_setting_sound_toggle);
        vibrate = touch.findViewById(R.id.touch_setting_vibrate_toggle);
        assertFalse(sound.isChecked() || vibrate.isChecked());
        assertEquals(R.drawable.star_off, drawableRes(sound.getBackground()));
        assertEquals(R.drawable.star_off, drawableRes(vibrate.getBackground()));

        // Connecting and pressing key 2 are the moments that would sound or vibrate; the gateway
        // logs the press as remotex.btn 2.
        storeGateway(StandIns.PIN);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.await("the connection", () -> Gateway.instance().isConnected());
        touch(main.findViewById(R.id.button_2), MotionEvent.ACTION_DOWN);
        StandIns.await("the press at the PC", () -> count("remotex.btn 2") == 1);
        ShadowSoundPool sounds = sounds();
        // The key sound was never even loaded.
        assertThrows(IllegalArgumentException.class, () -> sounds.notifyResourceLoaded(R.raw.down, true));
        // Neither the connection's 500 ms nor the key's 50 ms.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        // Both are switched back on through their views in the rebuilt activity, since touch now
        // refers to it.
        touch.findViewById(R.id.touch_setting_sound).performClick();
        touch.findViewById(R.id.touch_setting_vibrate).performClick();
        assertTrue(Sound.getInstance().getPlay(touch) && Vibrate.getInstance(touch).getPlay());
        // Reporting ding's load as done lets the next check see that the preview played it.
        sounds.notifyResourceLoaded(R.raw.ding, true);
        assertTrue(sounds.wasResourcePlayed(R.raw.ding));
        // The vibration is awaited with the looper running rather than read at once.
        StandIns.await("the vibration preview", () -> shadowOf(vibrator).isVibrating());
        assertEquals(R.drawable.star_on, drawableRes(vibrate.getBackground()));
    }

    @Test
    public void versionCheckToastsTheLatestOrOffersTheUpdate() {
        SettingsActivity settings = settingsFromTheMainScreen();
        // Row 6 asks the web API for the latest version; its 1.0.0 equals the app's own, so the
        // answer is the latest_version toast.
        clickRow(settings, 6);
        StandIns.await("the latest version toast", () -> settings.getString(R.string.latest_version).equals(ShadowToast.getTextOfLatestToast()));

        // webApi is static and StandIns.start creates it only once, so the finally block restores
        // 1.0.0 or later cases would see 1.1.0.
        StandIns.webApi.version = "1.1.0";
        try {
            clickRow(settings, 6);
            // A newer version gives a dialog with update_description instead of a toast; the null
            // check covers the polls before any dialog exists.
            StandIns.await("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && settings.getString(R.string.update_description).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        } finally {
            StandIns.webApi.version = "1.0.0";
        }
    }
}
