/*
 * Exercises AMSocket against a real peer on loopback: before each test a ServerSocket on a free
 * port accepts the socket's connection, and its accepted Socket plays the other side; afterwards
 * the socket disconnects and the server closes. The tests check that request writes a frame the
 * peer decodes into command, value and password checksum, and that recvPacket returns a frame's
 * text but gives null for a truncated or corrupted frame. They also check that the data checksum
 * is Adler-32 over the bytes after the header, and what makeCommand and getNetwork return.
 */
package com.galdavik.airmovie.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Adler32;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class AMSocketTest {
    private ServerSocket server;
    private final AMSocket socket = new AMSocket();
    private Socket peer;

    @Before
    public void connect() throws Exception {
        // Port 0 lets the system pick a free port, backlog 1 queues the one pending connection,
        // and binding to loopback keeps the test off the network.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        assertTrue(socket.connect("127.0.0.1", server.getLocalPort()));
        peer = server.accept();
    }

    @After
    public void close() throws Exception {
        socket.Disconnect();
        server.close();
    }

    @Test
    public void requestSendsAFrameAndRecvPacketReturnsTheAnswer() throws Exception {
        // COMMAND_SEARCH must come out as the files.search command; 0x1234 is the password whose
        // checksum goes into the header.
        assertTrue(socket.request(socket.COMMAND_SEARCH, "C:/Movies", 0x1234));
        PacketFrame frame = new PacketFrame();
        JSONObject sent = new JSONObject(GatewayStandIn.readFrame(new DataInputStream(peer.getInputStream()), frame));
        assertEquals("files.search", sent.getString("command"));
        assertEquals("C:/Movies", sent.getString("value"));
        // The header's password field must equal GetValueCrc32 of the password seeded with
        // GetFirstCrc32, which the test recomputes here.
        assertEquals(PacketFrame.GetValueCrc32(0x1234, PacketFrame.GetFirstCrc32()), frame.dwPasswdCrc);

        String answer = "{\"command\":\"files.search\",\"value\":{\"files\":[\"a.mp4\",\"b.avi\"]}}";
        // A frame that DataToStream builds with a zero password is what recvPacket reads off the
        // wire, and it returns exactly the JSON text that went in.
        peer.getOutputStream().write(new PacketFrame().DataToStream(answer, 0));
        assertEquals(answer, socket.recvPacket());

        // A payload of several thousand bytes still gets the Adler-32 checksum.
        StringBuilder text = new StringBuilder();
        // The fixed seed makes the payload the same on every run; base-36 numbers are appended
        // until it reaches 20000 characters.
        Random random = new Random(1);
        while (text.length() < 20000) text.append(Long.toString(random.nextLong(), 36));
        byte[] stream = new PacketFrame().DataToStream(text.toString(), 0);
        PacketFrame read = new PacketFrame();
        assertTrue(read.StreamToData(stream, read));
        Adler32 adler32 = new Adler32();
        // The checksum covers only the data after the PACKET_SIZE-byte header, so it starts at
        // that offset and runs to the end of the stream.
        adler32.update(stream, PacketConstant.PACKET_SIZE, stream.length - PacketConstant.PACKET_SIZE);
        assertEquals((int) adler32.getValue(), read.dwDataCrc);
    }

    @Test
    public void aPeerThatClosesMidFrameGivesNoText() throws Exception {
        // The padded value makes the frame long enough that cutting it to 30 bytes or dropping its
        // last 5 leaves it incomplete.
        byte[] frame = new PacketFrame().DataToStream("{\"command\":\"device.connect\",\"value\":\"a long enough answer\"}", 0);
        OutputStream out = peer.getOutputStream();
        out.write(Arrays.copyOf(frame, 30));
        out.flush();
        // Closing the peer after 30 bytes makes recvPacket meet end of stream mid-frame, and it
        // must return null rather than partial text.
        peer.close();
        assertNull(socket.recvPacket());

        // Each further case needs its own connection because the first peer is closed; the server
        // still listens and accepts the new one.
        AMSocket second = new AMSocket();
        assertTrue(second.connect("127.0.0.1", server.getLocalPort()));
        try (Socket secondPeer = server.accept()) {
            secondPeer.getOutputStream().write(Arrays.copyOf(frame, frame.length - 5));
            // Half-closing the output signals end of stream while the socket stays open, so the
            // reader runs out five bytes before the frame's end.
            secondPeer.shutdownOutput();
            assertNull(second.recvPacket());
        }

        // A header whose bytes were corrupted fails the frame checksum.
        frame[12] ^= 1;
        AMSocket third = new AMSocket();
        assertTrue(third.connect("127.0.0.1", server.getLocalPort()));
        try (Socket thirdPeer = server.accept()) {
            // Every byte arrives this time, so the null can only come from the flipped header bit.
            thirdPeer.getOutputStream().write(frame);
            assertNull(third.recvPacket());
        }
    }

    @Test
    public void makeCommandAndGetNetwork() throws Exception {
        // makeCommand yields JSON with the command under "command" and the value under "value".
        JSONObject command = new JSONObject(socket.makeCommand("device.connect", "phone"));
        assertEquals("device.connect", command.getString("command"));
        assertEquals("phone", command.getString("value"));

        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With mobile disconnected and Wi-Fi connected, getNetwork reports "wifi"; the next step
        // removes the mobile entry altogether and expects the same answer, so a null entry must
        // not break the lookup.
        assertEquals("wifi", socket.getNetwork(context));
        // A device with no mobile radio.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals("wifi", socket.getNetwork(context));
    }
}
