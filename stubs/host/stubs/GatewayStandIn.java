/*
 * Stand-in for the gateway and the PC program behind it (servers of the maker's), on loopback. It checks
 * the app's GatewayHeader (magic, size, crc as GatewayClient computes it, PIN), then reads and writes
 * PacketFrame frames: remotex.info with its players (stubs/data/players.json), remotex.setprofile,
 * remotex.btn presses (logged), and it can push title, heartbeat, ping, refresh and disconnect. Like the
 * PC program it shows its connection settings as a QR code.
 */
package stubs;

import com.galdavik.airmovie.packet.PacketFrame;
import com.galdavik.remotexanywhere.GatewayHeader;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayStandIn {
    private final ServerSocket server;
    private final String pin;
    private JSONArray players;
    private volatile Socket client;
    /** Every command received from the app, as "command value", in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public GatewayStandIn(String pin) throws IOException, JSONException {
        this.pin = pin;
        reset();
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "gateway-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    /** The PC program as new: its players as in players.json, and nothing received yet. */
    public synchronized void reset() throws IOException, JSONException {
        received.clear();
        players = new JSONArray(new String(WebApiStandIn.resource("players.json"), StandardCharsets.UTF_8));
    }

    public int port() {
        return server.getLocalPort();
    }

    public boolean isConnected() {
        Socket socket = client;
        return socket != null && !socket.isClosed();
    }

    /** The QR text the PC program shows: its PIN, local address and the gateway lookup URL. */
    public String qrText(String gatewayUrl) throws JSONException {
        return new JSONObject().put("pin", pin).put("local_ip", "127.0.0.1").put("local_port", port()).put("gateway_url", gatewayUrl).toString();
    }

    /** Any text drawn as a QR code, ARGB pixels of size x size. */
    public static int[] qrImage(String text, int size) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                pixels[y * size + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return pixels;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread serve = new Thread(() -> serve(socket), "gateway-client");
                serve.setDaemon(true);
                serve.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            if (!headerAccepted(in)) {
                received.add("refused header");
                return;
            }
            client = s;
            while (true) {
                JSONObject command = new JSONObject(readFrame(in, new PacketFrame()));
                answer(command.getString("command"), command.optString("value"));
            }
        } catch (IOException | JSONException e) {
            // the app went away
        } finally {
            if (client == socket) {
                client = null;
            }
        }
    }

    /** Reads one whole frame with the project's PacketFrame, which it fills, and gives its text. */
    public static String readFrame(DataInputStream in, PacketFrame frame) throws IOException {
        byte[] head = new byte[frame.wFrameSize];
        in.readFully(head);
        frame.StreamToData(head, frame);
        byte[] payload = new byte[frame.dwcompressedSize];
        in.readFully(payload);
        return new String(frame.Decompress(payload, frame.dwOriginalSize), StandardCharsets.UTF_8);
    }

    private boolean headerAccepted(DataInputStream in) throws IOException {
        int magic = in.readInt(), size = in.readInt(), crc = in.readInt(), headerPin = in.readInt();
        long ip = in.readLong();
        int port = in.readInt();
        in.readInt();
        byte[] uuid = new byte[36];
        in.readFully(uuid);
        int expected = PacketFrame.GetValueCrc32(magic, PacketFrame.GetFirstCrc32());
        expected = PacketFrame.GetValueCrc32(headerPin, expected);
        expected = PacketFrame.GetValueCrc32((int) (ip >> 32), expected);
        expected = PacketFrame.GetValueCrc32((int) ip, expected);
        expected = PacketFrame.GetValueCrc32(port, expected);
        expected = PacketFrame.GetDataCrc32(uuid, expected);
        GatewayHeader header = new GatewayHeader();
        return magic == header.magicNumber && size == header.size && crc == expected && String.valueOf(headerPin).equals(pin);
    }

    private synchronized JSONObject selected() throws JSONException {
        for (int i = 0; i < players.length(); i++) {
            if (players.getJSONObject(i).getBoolean("selected")) return players.getJSONObject(i);
        }
        return players.getJSONObject(0);
    }

    private void answer(String command, String value) throws JSONException, IOException {
        received.add(command + " " + value);
        switch (command) {
            case "remotex.info":
                synchronized (this) {
                    push(command, new JSONArray(players.toString()));
                }
                push("remotex.title", selected().getString("title"));
                break;
            case "remotex.setprofile":
                synchronized (this) {
                    for (int i = 0; i < players.length(); i++) {
                        JSONObject player = players.getJSONObject(i);
                        player.put("selected", player.getString("name").equals(value));
                    }
                }
                push(command, selected().getString("name"));
                push("remotex.title", selected().getString("title"));
                break;
            case "remotex.btn":
                JSONObject player = selected();
                JSONArray buttons = player.getJSONArray("button");
                for (int i = 0; i < buttons.length(); i++) {
                    if (buttons.getJSONObject(i).getString("no").equals(value)) {
                        System.out.println("PC: " + player.getString("name") + " pressed " + buttons.getJSONObject(i).getString("desc"));
                    }
                }
                push(command, value);
                break;
        }
    }

    /** Sends a command to the connected app, as the PC program pushes one. */
    public void push(String command, Object value) throws IOException, JSONException {
        String text = new JSONObject().put("command", command).put("value", value).toString();
        pushBytes(new PacketFrame().DataToStream(text, 0));
    }

    /** Sends bytes to the connected app as they are, a frame that was damaged on its way, say. */
    public void pushBytes(byte[] bytes) throws IOException {
        Socket socket = client;
        if (socket == null) throw new IOException("no app connected");
        OutputStream out = socket.getOutputStream();
        synchronized (socket) {
            out.write(bytes);
            out.flush();
        }
    }
}
