/*
 * Drives MainActivity against the gateway and web API set up by AppTestBase: opening with and
 * without a stored gateway, the selected player's labels and icons, what a press sends and costs,
 * how a held button repeats, reconnecting after a drop, commands the PC pushes, and how a bad
 * frame or a wrong PIN leaves the screen disconnected. The points text is the web API's stored
 * points divided by 100 in integer division, so 12345 shows as 123. Received commands appear as a
 * command and its value after a space, as in "remotex.ping pong", so an empty value leaves a
 * trailing space.
 */
package com.galdavik.remotexanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.galdavik.airmovie.packet.PacketConstant;
import com.galdavik.airmovie.packet.PacketFrame;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;

import stubs.StandIns;

public class MainActivityTest extends AppTestBase {

    @Test
    public void opensShowsPointsAndConnectsToTheStoredGateway() {
        storeGateway(StandIns.PIN);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Exactly one info request reaches the PC on connecting; the trailing space is its empty
        // value.
        StandIns.await("remotex.info to the PC", () -> count("remotex.info ") == 1);
        StandIns.await("the points", () -> text(main, R.id.main_point_text).equals(String.valueOf(StandIns.webApi.points(Util.uuidToString()) / 100)));
        assertTrue(Gateway.instance().isConnected());
        assertEquals(R.drawable.board_on, board(main));

        ShadowSoundPool sounds = sounds();
        // Reporting the ding as loaded fires the pool's load callback; the check that follows
        // expects the sound to have played by then.
        sounds.notifyResourceLoaded(R.raw.ding, true);
        assertTrue(sounds.wasResourcePlayed(R.raw.ding));
        StandIns.await("the vibration", () -> shadowOf(vibrator()).getMilliseconds() == 500);
        // With a gateway stored, no other screen, the scanner included, is started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp")
    public void onATallPhoneTheBoardShows() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.findViewById(R.id.main_center_layout).getHeight() > 0);
    }

    @Test
    public void withNoStoredGatewayTheScannerOpens() {
        // No gateway was stored in this test, so the main screen starts the scanner and stays
        // disconnected.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ScannerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Gateway.instance().isConnected());
    }

    @Test
    public void showsTheSelectedPlayersDescriptionIconsAndLabels() {
        MainActivity main = connectedMain();
        // The label ids are found by name at run time, so label_6 and label_11 must exist in the
        // layout.
        assertEquals("Previous", text(main, getId(main, "label_6")));
        assertEquals("Screenshot", text(main, getId(main, "label_11")));
        assertEquals("btn_play", main.findViewById(R.id.button_3).getTag());
        assertEquals("btn_scnshot", main.findViewById(R.id.button_11).getTag());
        View button3 = main.findViewById(R.id.button_3);
        // Pressing the view switches its state-list drawable to the pressed image, which
        // getCurrent picks out.
        button3.setPressed(true);
        assertEquals(R.drawable.btn_play_on, drawableRes(((ImageView) button3).getDrawable().getCurrent()));
    }

    private static int board(MainActivity main) {
        return drawableRes(main.findViewById(R.id.main_center_layout).getBackground());
    }

    private static void awaitDisconnected(MainActivity main) {
        StandIns.await("board off", () -> !Gateway.instance().isConnected() && board(main) == R.drawable.board_off);
    }

    private static int getId(MainActivity main, String name) {
        return main.getResources().getIdentifier(name, "id", main.getPackageName());
    }

    @Test
    public void aPressSendsTheButtonLightsUpAndCostsOnePoint() {
        MainActivity main = connectedMain();
        // Both the text and a nonzero point count must be in before before is read, or the
        // decrement checked below could race the first load of points.
        StandIns.await("the points", () -> text(main, R.id.main_point_text).length() > 0 && User.getInstance().getUserPoint() > 0);
        int before = User.getInstance().getUserPoint();
        ImageView light = main.findViewById(R.id.main_right);
        ImageView button3 = main.findViewById(R.id.button_3);

        // The light and the button image change at once on down and on up, before any answer from
        // the PC.
        touch(button3, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.light_on, drawableRes(light.getDrawable()));
        assertEquals(R.drawable.btn_play_on, drawableRes(button3.getDrawable()));
        touch(button3, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.light_off, drawableRes(light.getDrawable()));
        assertEquals(R.drawable.btn_play_off, drawableRes(button3.getDrawable()));

        // The point is spent when the PC answers, so the test waits; for example 12345 becomes
        // 12344, and the screen shows 12344 / 100 = 123.
        StandIns.await("the PC's answer", () -> User.getInstance().getUserPoint() == before - 1);
        assertEquals(1, count("remotex.btn 3"));
        assertEquals(String.valueOf((before - 1) / 100), text(main, R.id.main_point_text));
    }

    @Test
    public void aHeldButtonRepeatsAfter400msThenEvery200msUntilReleased() {
        MainActivity main = connectedMain();
        View button5 = main.findViewById(R.id.button_5);
        touch(button5, MotionEvent.ACTION_DOWN);
        // idleFor advances the main looper's clock without real waiting, so the repeat timers fire
        // at simulated times: the down sends one press, 400 ms and 600 ms send two more, and the
        // release at 700 ms comes before 800 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        touch(button5, MotionEvent.ACTION_UP);
        // Another second of looper time shows that no timer outlives the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        StandIns.await("three presses at the PC", () -> count("remotex.btn 5") == 3);
        // Real time then passes so any press still in flight would arrive, and the count must stay
        // at 3.
        settle();
        assertEquals(3, count("remotex.btn 5"));
    }

    @Test
    public void aPressWhileDisconnectedReconnects() {
        MainActivity main = connectedMain();
        Gateway.instance().disconnect(null);
        awaitDisconnected(main);
        // Clearing the received commands means the info counted next can only come from the
        // reconnection.
        StandIns.gateway.received.clear();

        touch(main.findViewById(R.id.button_1), MotionEvent.ACTION_DOWN);
        touch(main.findViewById(R.id.button_1), MotionEvent.ACTION_UP);
        StandIns.await("the reconnection", () -> Gateway.instance().isConnected() && count("remotex.info ") == 1);
        assertEquals(R.drawable.board_on, board(main));
    }

    @Test
    public void commandsPushedByThePc() throws Exception {
        MainActivity main = connectedMain();
        StandIns.gateway.push("remotex.title", "Concert.mkv");
        StandIns.await("the title", () -> text(main, R.id.text_player_title).equals("Concert.mkv"));

        StandIns.gateway.push("remotex.heartbeat", "");
        StandIns.gateway.push("remotex.ping", "");
        StandIns.gateway.push("remotex.refresh", "");
        // Heartbeat is answered with connect, ping with pong, and refresh with another info
        // request; the info count is 2 because the connection's own request is still in the list.
        StandIns.await("the answers", () -> count("remotex.heartbeat connect") == 1 && count("remotex.ping pong") == 1
                && count("remotex.info ") == 2);

        // A disconnect pushed by the PC turns the board off just as a local disconnect does.
        StandIns.gateway.push("remotex.disconnect", "");
        awaitDisconnected(main);
    }

    @Test
    public void aFrameWhoseDataDoesNotInflateDisconnects() throws Exception {
        MainActivity main = connectedMain();
        byte[] frame = new PacketFrame().DataToStream("{\"command\":\"remotex.title\",\"value\":\"Concert.mkv\"}", 0);
        // XOR with 0x7f alters the first data byte after the header, and the app must answer the
        // frame by disconnecting.
        frame[PacketConstant.PACKET_SIZE] ^= 0x7f;
        StandIns.gateway.pushBytes(frame);
        awaitDisconnected(main);
    }

    @Test
    public void aWrongPinEndsDisconnected() {
        // A PIN other than StandIns.PIN makes the gateway refuse the header.
        storeGateway("1111");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.await("the refusal", () -> count("refused header") == 1);
        awaitDisconnected(main);
        // After settling the refusal count is still 1, so the app does not retry the refused PIN,
        // and no player description is shown.
        settle();
        assertEquals(1, count("refused header"));
        assertFalse(Gateway.instance().isConnected());
        assertEquals("", text(main, R.id.text_player_description));
    }
}
