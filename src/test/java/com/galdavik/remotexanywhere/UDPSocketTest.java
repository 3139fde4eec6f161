/*
 * Checks UDPSocket on loopback against a plain DatagramSocket peer. It binds a free port, refuses
 * a second bind, gathers several datagrams into one read of the expected size, answers whoever
 * sent last, treats a short read as failure, and after disconnect neither listens nor sends.
 */
package com.galdavik.remotexanywhere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UDPSocketTest {

    @Test
    public void listensReceivesTheExpectedSizeAndAnswersTheLastSender() throws Exception {
        int port;
        // A socket on port 0 gets a free loopback port from the system, then closes so UDPSocket
        // can bind that port.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        UDPSocket udp = new UDPSocket();
        assertTrue(udp.listen("127.0.0.1", port));
        assertTrue(udp.isListening());
        // A second listener cannot bind the port that the first one holds.
        assertFalse(new UDPSocket().listen("127.0.0.1", port));
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            InetAddress local = InetAddress.getLoopbackAddress();
            peer.send(new DatagramPacket(new byte[] {1, 2, 3}, 3, local, port));
            peer.send(new DatagramPacket(new byte[] {4, 5}, 2, local, port));
            byte[] data = new byte[5];
            // recv gathers datagrams until 5 bytes have arrived: 3 from the first and 2 from the
            // second, in order.
            assertTrue(udp.recv(data, 5));
            assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, data);

            // send takes no address; the answer reaches the peer whose datagrams were received
            // last.
            assertTrue(udp.send("ack".getBytes("UTF-8")));
            DatagramPacket answer = new DatagramPacket(new byte[16], 16);
            // The timeout makes a missing answer fail after two seconds instead of hanging.
            peer.setSoTimeout(2000);
            peer.receive(answer);
            assertEquals("ack", new String(answer.getData(), 0, answer.getLength(), "UTF-8"));

            // Fewer bytes than expected before the timeout is a failed receive.
            peer.send(new DatagramPacket(new byte[] {6}, 1, local, port));
            assertFalse(udp.recv(new byte[4], 4));
        }
        // After disconnect the socket no longer listens and a send fails.
        assertTrue(udp.disconnect());
        assertFalse(udp.isListening());
        assertFalse(udp.send(new byte[] {7}));
    }
}
