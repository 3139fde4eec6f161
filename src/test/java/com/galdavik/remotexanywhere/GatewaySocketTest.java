/*
 * Checks that GatewaySocket.connect to a loopback port with no listener returns false and leaves
 * the socket unconnected, so send returns false too.
 */
package com.galdavik.remotexanywhere;

import static org.junit.Assert.assertFalse;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GatewaySocketTest {

    @Test
    public void aPcThatDoesNotAnswerLeavesNoConnection() throws Exception {
        int port;
        // The port comes from a server closed at once, so it was free a moment ago and nothing
        // listens on it now.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        GatewaySocket socket = new GatewaySocket();
        assertFalse(socket.connect("127.0.0.1", port));
        assertFalse(socket.isConnected());
        assertFalse(socket.send(new byte[] {1}));
    }
}
