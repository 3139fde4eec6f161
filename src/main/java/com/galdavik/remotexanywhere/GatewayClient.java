/*
 * Runs a TCP session with the gateway on a background thread and reports each stage through a
 * Callback with Gateway event codes. connect opens the socket and sends a fixed 68-byte header
 * carrying the PIN, a CRC and the device UUID. It then keeps reading framed packets, decoding each
 * one as JSON, until a read fails, and disconnects at that point. request wraps a command, its
 * value and the uuid into JSON and sends it as a frame. When no socket is open, request first
 * starts a gateway load whose success posts GATEWAY_CONNECT.
 */
package com.galdavik.remotexanywhere;

import android.util.Log;

import com.galdavik.airmovie.packet.PacketFrame;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GatewayClient {
    /**
     * Shared by the reading thread and by callers of request and disconnect.
     */
    private GatewaySocket m_sock = new GatewaySocket();
    private String m_address = null;
    private int m_port = 0;
    private Callback m_callback;
    private Thread m_thread;
    public UUID uuid;

    public interface Callback {
        public void call(int what, Object obj);
    }
    public void setCallback(Callback callback) {
        m_callback = callback;
    }

    GatewayClient() {
    }

    public boolean isConnected() {
        return m_sock.isConnected();
    }


    /**
     * Chains one CRC32 value over magicNumber, pin, the high and the low 32 bits of ip, port, and
     * then the UUID text bytes, in that order; size, crc and reserved are left out. For example,
     * an ip of 0x0000000AC0A80001 goes in as 0xA and then as 0xC0A80001.
     */
    private int getHeaderCrc(GatewayHeader header) {

        int crc = PacketFrame.GetValueCrc32(header.magicNumber, PacketFrame.GetFirstCrc32());
        Log.i("crc", String.format("%x %x", header.magicNumber, crc));
        crc = PacketFrame.GetValueCrc32(header.pin, crc);
        Log.i("crc", String.format("%x %x", header.pin, crc));
        crc = PacketFrame.GetValueCrc32((int) ((header.ip & 0xffffffff00000000L) >> 32), crc);
        Log.i("crc", String.format("%x %x", ((header.ip & 0xffffffff00000000L) >> 32), crc));
        crc = PacketFrame.GetValueCrc32((int) (header.ip), crc);
        Log.i("crc", String.format("%x %x", (header.ip), crc));
        crc = PacketFrame.GetValueCrc32(header.port, crc);
        Log.i("crc", String.format("%x %x", (header.port), crc));
        UUID uuid = Util.uuid();
        byte[] uuidBuff = uuid.toString().getBytes();
        crc = PacketFrame.GetDataCrc32(uuidBuff, crc);
        Log.i("crc", "CRC        :" + String.format("%x", crc));
        return crc;
    }

    /**
     * Always returns true; the outcome arrives through connectedCallback and the event callback,
     * from this thread when already connected and from the new thread otherwise.
     */
    public boolean connect(final String address, final int port, final Gateway.DoneCallback connectedCallback) {
        m_address = address;
        m_port = port;

        if( m_sock.isConnected() ) {
            if( connectedCallback != null ) {
                connectedCallback.done(true, "already connected");
            }
        } else {

            // 비동기.
            m_thread = new Thread(new Runnable() {
                public void run() {
                    Log.i("GatewayClient", "** begin thread **");

                    if(m_callback != null) {
                        m_callback.call(Gateway.GATEWAY_CONNECTING, null);
                    }

                    if (m_sock.connect(address, port)) {
                        // 접속 성공.
                        GatewayHeader header = new GatewayHeader();
                        // The stored PIN must be decimal digits that fit in an int, because
                        // Integer.parseInt reads it here.
                        header.pin = Integer.parseInt(Data.getInstance().getPin());

                        byte[] headerBuff = convertHeaderToStream(header);

                        if( m_sock.send(headerBuff) ) {
                            if( connectedCallback != null ) {
                                connectedCallback.done( true, "" );
                            }
                            if( m_callback != null ) {
                                m_callback.call(Gateway.GATEWAY_CONNECTED, null);
                            }
                            // Blocks on each frame; a null result, meaning a read or decode
                            // failure, ends the loop with a disconnect and then the thread.
                            while( true ) {
                                String res = recvPacket();
                                if( res == null ) {
                                    disconnect(null);
                                    break;
                                }

                                try {
                                    // Packets that are not a JSON object, including the empty
                                    // string sent for frames with no data, are dropped here after
                                    // logging the exception.
                                    JSONObject jsonDoc  = new JSONObject(res);
                                    if( m_callback != null ) {
                                        m_callback.call(Gateway.GATEWAY_DATA_RECEIVED, jsonDoc);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Log.i("response", res);
                            }
                        } else if (connectedCallback != null) {
                            connectedCallback.done(false, "can not send the header.");
                        }
                    } else {
                        // 접속 실패
                        if (connectedCallback != null) {
                            connectedCallback.done(false, "can not connected.");
                        }
                        m_sock.disconnect();
                    }
                    Log.i("GatewayClient", "** end thread **");
                }
            });
            m_thread.start();
        }
        return true;
    }

    /**
     * Closes the socket first so that a blocked read returns, then interrupts the thread and
     * reports done(true) and GATEWAY_DISCONNECTED; the reading thread also calls this on itself
     * when the stream ends.
     */
    public void disconnect(Gateway.DoneCallback disconnectedCallback) {
        m_sock.disconnect();
        if(m_thread != null) {
            m_thread.interrupt();   // 현재 예외 처리는 하지 않고 있다.
            m_thread = null;
        }
        if( disconnectedCallback != null ) {
            disconnectedCallback.done(true, "");
        }
        if(m_callback != null) {
            m_callback.call(Gateway.GATEWAY_DISCONNECTED, null);
        }
    }

    /**
     * Reads one fixed-size frame header and then its payload, and returns the payload as text; it
     * returns null on any failed read, failed parse or failed decompression.
     */
    private String recvPacket() {
        String packet = null;

        Log.i("recvPacket", "begin");
        if( m_sock.isConnected() == false ) {

            // 디버깅용 방어코드
            Log.i("recvPacket", "m_sock.isConnected() is false.");

        } else {

            PacketFrame frame = new PacketFrame();
            byte[] frameData = new byte[frame.wFrameSize];

            Log.i("recvPacket", "recving");
            if (m_sock.recv(frameData, frameData.length)) {

                if( frame.StreamToData( frameData, frame ) ) {

                    // 프레임을 받았다면 데이터를 받는다.
                    Log.i("GatewayClient", "frame recved");

                    // The payload length is dwcompressedSize when cbCompressed is 1 and
                    // dwOriginalSize otherwise; a compressed frame whose dwcompressedSize is 0
                    // gets a length of 0 and yields "".
                    int sz = 0;
                    if (1 == frame.cbCompressed) {
                        if (frame.dwcompressedSize > 0) {
                            sz = frame.dwcompressedSize;
                        }
                    } else {
                        sz = frame.dwOriginalSize;
                    }

                    if (sz > 0) {
                        byte[] dataStream = new byte[sz];
                        if (m_sock.recv(dataStream, dataStream.length)) {

                            if (1 == frame.cbCompressed) {
                                dataStream = frame.Decompress(dataStream, frame.dwOriginalSize);
                            }

                            if (dataStream != null)
                                packet = new String(dataStream);
                        }
                    }else {
                      // No Data
                        packet = "";
                    }
                }
            } else {
                Log.i("recvPacket", "recv failed.");
            }
        }
        return packet;
    }

    /**
     * Splits the value into 8 bytes, most significant first, so 0x0102030405060708 becomes
     * {1,2,3,4,5,6,7,8}; the trailing & 0xff drops the sign bits that the arithmetic shift copies
     * into the top byte.
     */
    public byte[] longToByteArray(long value) {

        Log.i("longToByteArray", String.format("%x %x", value, ((value & 0xff00000000000000L) >> 56) & 0xff));
        Log.i("longToByteArray", String.format("%x %x", value, ((value & 0x00ff000000000000L) >> 48) & 0xff));
        Log.i("longToByteArray", String.format("%x %x", value, ((value & 0x0000ff0000000000L) >> 40) & 0xff));
        Log.i("longToByteArray", String.format("%x %x", value, ((value & 0x000000ff00000000L) >> 32) & 0xff));
        Log.i("longToByteArray", String.format("%x %x", value, ((value & 0x00000000ff000000L) >> 24) & 0xff));
        Log.i("longToByteArray", String.format("%x %x", value, ((value & 0x0000000000ff0000L) >> 16) & 0xff));
        Log.i("longToByteArray", String.format("%x %x", value, ((value & 0x000000000000ff00L) >> 8) & 0xff));
        Log.i("longToByteArray", String.format("%x %x", value, ((byte) value) & 0xff));

        return new byte[]{
                (byte) (((value & 0xff00000000000000L) >> 56) & 0xff),
                (byte) (((value & 0x00ff000000000000L) >> 48) & 0xff),
                (byte) (((value & 0x0000ff0000000000L) >> 40) & 0xff),
                (byte) (((value & 0x000000ff00000000L) >> 32) & 0xff),
                (byte) (((value & 0x00000000ff000000L) >> 24) & 0xff),
                (byte) (((value & 0x0000000000ff0000L) >> 16) & 0xff),
                (byte) (((value & 0x000000000000ff00L) >> 8) & 0xff),
                (byte) (((value)) & 0xff)
        };
    }

    /**
     * Builds an object with "command", "value" and "uuid" keys and returns its text, or null if
     * building it throws.
     */
    public <T> String makeCommand(String command, T value) {

        String data = null;

        try {
            JSONObject jsonCommand = new JSONObject();
            jsonCommand.put("command", command);
            jsonCommand.put("value", value);
            jsonCommand.put("uuid", Util.uuidToString() );

            data = jsonCommand.toString();
        } catch (Exception e) {
            Log.e("makeCommand", e.toString());
            Log.e("makeCommand", "MakeCommand is Failed");
        }

        return data;
    }

    /**
     * Returns true only when a socket was open and the framed command was written. With no socket
     * open, the command is not sent and the method returns false; it only starts a gateway load,
     * and a successful load posts GATEWAY_CONNECT with that load callback as the payload.
     */
    public <T> boolean request(String command, T value) {

        boolean bRet = false;

        if (isConnected() == false) {


            Gateway.instance().load(new Gateway.DoneCallback() {
                @Override
                public void done(boolean bSuccess, String message) {
                    if (true == bSuccess) {
                        Gateway.instance().sendMessage(Gateway.GATEWAY_CONNECT, this);
                    } else {
                        Util.toast("Gateway.load.error:" + message);
                    }
                }
            });

        } else {
            PacketFrame frame = new PacketFrame();
            String data = makeCommand(command, value );
            byte[] dataStream = frame.DataToStream(data, 0);

            if(m_sock.send(dataStream) ) {
                bRet = true;
            }
        }
        return bRet;
    }

    void sendDummy() {
    }

    /**
     * Writes the fields big-endian, which is ByteBuffer's default: eight 4-byte values take 32
     * bytes, and the 36 characters of the UUID text bring the total to the 68 set in header.size.
     * The crc field must be computed before it is written.
     */
    private byte[] convertHeaderToStream( GatewayHeader header ) {
        ByteBuffer buff = ByteBuffer.allocate( header.size );

        header.crc = getHeaderCrc( header );

        buff.putInt( header.magicNumber );
        buff.putInt( header.size);
        buff.putInt( header.crc );
        buff.putInt( header.pin );
        buff.putLong(header.ip);
        buff.putInt( header.port );
        buff.putInt( header.reserved );

        UUID uuid = Util.uuid();
        Util.log("GatewayHeader", String.format("UUID : [%s][%d]", uuid.toString(), uuid.toString().length()));
        byte[] uuidBuff = uuid.toString().getBytes();
        buff.put( uuidBuff );
        return buff.array();
    }

}
