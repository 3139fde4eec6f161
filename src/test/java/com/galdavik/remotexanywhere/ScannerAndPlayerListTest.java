/*
 * Drives the QR scanner and the player list through Robolectric against the gateway and web API
 * that StandIns runs on loopback. The scanner cases either let MainActivity launch ScannerActivity
 * or build it directly. They then feed QR images into its BarcodeFragment and check three things:
 * what Data stores, the qrcode_error or lookup toast, and whether the scanner stays open to scan
 * again. The player list cases open PlayerListActivity from a connected main screen and follow a
 * row click through the setprofile round trip to the gateway. They also cover the fallback row
 * shown when the stored list is empty.
 */
package com.galdavik.remotexanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.abhi.barcode.frag.libv2.BarcodeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.GatewayStandIn;
import stubs.StandIns;

public class ScannerAndPlayerListTest extends AppTestBase {

    /** Opens the app with nothing stored, so that it starts the scanner, and builds that scanner. */
    private ScannerActivity scannerOpenedByTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent MainActivity started is handed to the new ScannerActivity, so the scanner
        // opens with whatever extras the app put on it.
        Intent scan = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
    }

    /**
     * Feeds one camera frame to the scanner: qrImage draws the text as a 240 by 240 QR code,
     * 57,600 ARGB pixels, black 0xFF000000 on white, and the same 240 is passed as width and
     * height so the frame matches the array.
     */
    private static void show(ScannerActivity scanner, String qrText) throws Exception {
        BarcodeFragment camera = (BarcodeFragment) scanner.getSupportFragmentManager().findFragmentById(R.id.scanner_barcode);
        camera.showFrame(GatewayStandIn.qrImage(qrText, 240), 240, 240);
    }

    @Test
    public void thePcsQrCodeIsStoredConnectsAndCloses() throws Exception {
        ScannerActivity scanner = scannerOpenedByTheApp();
        assertEquals(scanner.getString(R.string.qrcode), text(scanner, R.id.titlebar));
        show(scanner, StandIns.gateway.qrText(StandIns.gatewayUrl(StandIns.PC_ID)));
        // The Data checks below run only after the scanner has closed, polling for up to ten
        // seconds with the main looper running.
        StandIns.await("the scanner to close", scanner::isFinishing);
        assertEquals(StandIns.gatewayUrl(StandIns.PC_ID), Data.getInstance().getGatewayUrl());
        assertEquals(StandIns.PIN, Data.getInstance().getPin());
        assertEquals("127.0.0.1", Data.getInstance().getLocalIp());
        assertEquals(StandIns.gateway.port(), Data.getInstance().getLocalPort());
        // The trailing space matches the gateway's "command value" entry when no value came, and a
        // count of exactly one shows info was asked for once.
        StandIns.await("the connection", () -> Gateway.instance().isConnected() && count("remotex.info ") == 1);
    }

    @Test
    public void aCodeWithoutPinToastsAndScansAgain() throws Exception {
        ScannerActivity scanner = scannerOpenedByTheApp();
        show(scanner, "not a PC's code");
        // Text that is not JSON at all is rejected with the qrcode_error toast.
        assertEquals(scanner.getString(R.string.qrcode_error), ShadowToast.getTextOfLatestToast());
        // Cleared so the next check needs a new toast; otherwise the first error would still be
        // the latest and the second check would pass with no toast at all.
        ShadowToast.reset();
        // JSON with address, port and gateway URL but no pin is rejected the same way.
        show(scanner, "{\"local_ip\":\"127.0.0.1\",\"local_port\":5000,\"gateway_url\":\"http://api.service.example/x?pc=1\"}");
        assertEquals(scanner.getString(R.string.qrcode_error), ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());
        assertEquals("", Data.getInstance().getGatewayUrl());

        // The same scanner, still open after two rejections, accepts a good code and the app
        // connects.
        show(scanner, StandIns.gateway.qrText(StandIns.gatewayUrl(StandIns.PC_ID)));
        StandIns.await("the scanner to close and the app to connect", () -> scanner.isFinishing() && Gateway.instance().isConnected());
    }

    @Test
    public void anUnknownGatewayToastsScansAgainAndKeepsTheStoredSettings() throws Exception {
        // Stored settings for the known PC with PIN 4321 and a live connection come first, so the
        // checks below can show that a rejected scan leaves them alone.
        storeGateway(StandIns.PIN);
        Robolectric.buildActivity(MainActivity.class).setup();
        StandIns.await("the connection", () -> Gateway.instance().isConnected());
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // Both fields differ from what is stored: the URL names office-pc, which StandIns never
        // registered with the web API, and the pin 4321 becomes 9999.
        show(scanner, StandIns.gateway.qrText(StandIns.gatewayUrl("office-pc")).replace(StandIns.PIN, "9999"));
        // String.valueOf turns a missing toast into the text null, so the condition keeps polling
        // instead of throwing.
        StandIns.await("the error toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("not registered"));
        assertFalse(scanner.isFinishing());
        assertEquals(StandIns.gatewayUrl(StandIns.PC_ID), Data.getInstance().getGatewayUrl());
        assertEquals(StandIns.PIN, Data.getInstance().getPin());

        // A good code afterwards still closes the scanner and connects.
        show(scanner, StandIns.gateway.qrText(StandIns.gatewayUrl(StandIns.PC_ID)));
        StandIns.await("the scanner to close and the app to connect", () -> scanner.isFinishing() && Gateway.instance().isConnected());
    }

    @Test
    public void thePlayerListSwitchesThePlayerOnTheMainScreen() {
        MainActivity main = connectedMain();
        // Only ACTION_DOWN is sent; that touch alone starts the list activity.
        touch(main.findViewById(R.id.button_player_list), MotionEvent.ACTION_DOWN);
        Intent open = shadowOf(main).getNextStartedActivity();
        PlayerListActivity list = Robolectric.buildActivity(PlayerListActivity.class, open).setup().get();

        ListView rows = list.findViewById(R.id.playerlistview);
        assertEquals(3, rows.getCount());
        // Rows hold the player titles, while the command sent below carries the name ppt.
        assertEquals("PowerPoint slide show", rows.getItemAtPosition(1));
        // Row 0 is selected on opening, both as the ListView's checked position and in its radio
        // button.
        assertEquals(0, rows.getCheckedItemPosition());
        assertTrue(((RadioButton) rows.getChildAt(0).findViewById(R.id.player_list_radio_btn)).isChecked());
        assertEquals("Windows Media Player", ((TextView) rows.getChildAt(0).findViewById(R.id.player_list_item_text)).getText());

        // The gateway marks as selected the player whose name equals the setprofile value, then
        // pushes back its name and its title, so the await covers that whole round trip to the
        // main screen.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        StandIns.await("the new player on the main screen", () -> text(main, R.id.text_player_description).equals("PowerPoint slide show"));
        assertTrue(((RadioButton) rows.getChildAt(1).findViewById(R.id.player_list_radio_btn)).isChecked());
        assertFalse(((RadioButton) rows.getChildAt(0).findViewById(R.id.player_list_radio_btn)).isChecked());
        // Exactly one setprofile ppt, so the click sent the command once.
        assertEquals(1, count("remotex.setprofile ppt"));
        // The new player also reaches the main screen's buttons and Data's current player name.
        assertEquals("btn_slideshow", main.findViewById(R.id.button_3).getTag());
        assertEquals("ppt", Data.getInstance().getCurrentPlayerName());

        list.findViewById(R.id.playerlist_confirm_btn).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void withNoPlayerListNothingIsFoundAndATestRowSendsNothing() {
        // Before any player list arrives, both lookups give null rather than throwing.
        assertNull(Data.getInstance().getPlayer(0));
        assertNull(Gateway.instance().findPlayer("ppt"));

        // An empty list string makes the list show the row Test1 first.
        Data.getInstance().setPlayerList("");
        PlayerListActivity list = Robolectric.buildActivity(PlayerListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.playerlistview);
        assertEquals("Test1", rows.getItemAtPosition(0));
        // Clicking that row sends no setprofile for it.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals(0, count("remotex.setprofile Test1"));
    }
}
