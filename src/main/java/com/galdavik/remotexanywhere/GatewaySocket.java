/*
 * Wraps one blocking TCP socket used by the gateway client. connect resolves the host, turns off
 * Nagle's algorithm and waits up to 5000 ms, and on success keeps the socket's raw input and
 * output streams. send writes and flushes a whole buffer, and recv blocks until exactly the
 * requested number of bytes have arrived. The open state is only whether m_sock is set: a
 * successful connect sets it, and disconnect or a failed send clears it.
 */
package com.galdavik.remotexanywhere;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class GatewaySocket {
    private Socket m_sock;
    private BufferedInputStream m_input;
    private BufferedOutputStream m_output;
    private InputStream m_in;
    private OutputStream m_out;

    /**
     * Returns false and leaves m_sock null when the host cannot be resolved or reached.
     */
    public synchronized boolean connect(String dn, int port) {
        SocketAddress addr;
        InetAddress host;
        try {
            host = InetAddress.getByName(dn);

            m_sock = new Socket();
            m_sock.setTcpNoDelay(true);
            addr = new InetSocketAddress(host, port);

            Log.i("Socket", "connecting to " + dn + ":" + port + " ..");

            m_sock.connect(addr, 5000);
        } catch (UnknownHostException e) {
            Log.e("Socket", "error: unknown host exception");
            e.printStackTrace();
            m_sock = null;
            return false;
        } catch(IOException e ) {
            Log.e("Socket", "error: io exception");
            e.printStackTrace();
            m_sock = null;
            return false;
        }
        Log.i("Socket", "conneted");

        boolean result = true;

        try {
            m_in = m_sock.getInputStream();
            m_out = m_sock.getOutputStream();
        } catch (IOException e) {
            Log.e("Socket", "error: input/output stream");
            e.printStackTrace();
            try {
                m_sock.close();
            } catch (IOException e1) {
                Log.e("Socket", "error: closing socket");
                e1.printStackTrace();
            }
            result = false;
        }
        return result;
    }

    /**
     * Tracks only whether m_sock is set; it does not query the socket itself.
     */
    public synchronized boolean isConnected() {
        return m_sock != null;
    }

    /**
     * Returns true only when the close succeeded, but the finally block clears every field in all
     * cases, so isConnected turns false either way.
     */
    public synchronized boolean disconnect() {
        boolean result = false;
        if( m_sock != null ) {
            try {
                if( m_sock.isClosed() == false )
                    m_sock.close();

                try {
                    if( m_in != null ) m_in.close();
                    if( m_out != null ) m_out.close();
                } catch (IOException e) {
                    Log.i("Socket", "input/output stream closed.");
                    e.printStackTrace();
                }
                result = true;
                Log.i("Socket", "disconnected");
            } catch(IOException e ) {
                Log.e("Socket", "error: disconnect");
                e.printStackTrace();
            } finally {
                // 예외 발생여부와 관계 없이 반드시 호출.
                m_sock = null;
                m_input = null;
                m_output = null;
                m_in = null;
                m_out = null;
            }
        }
        return result;
    }

    /**
     * A write failure disconnects, so the next isConnected call reports false.
     */
    public boolean send( byte[] data ) {
        boolean result = false;

        if( m_sock != null ) {
            try {
                m_out.write(data);
                m_out.flush();

                Log.i("Socket", "send:" + data.length);
                result = true;
            } catch (IOException e) {
                Log.e("Socket", "error: send failed");
                disconnect();
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Loops because one read may return fewer bytes than asked. For example, a size of 100 read as
     * 60 and then 40 returns true, while 60 followed by end of stream returns false and leaves the
     * partial bytes in data.
     */
    public boolean recv( byte[] data, int size ) {
        boolean result = false;

        int recvSize = 0;   // 실제 수신한 데이터 크기

        if( m_sock != null ) {
            try {

                int readSize = 0 ;
                while( recvSize < size ) {
                    readSize = m_in.read(data, recvSize, size - recvSize);

                    if( -1 == readSize ) {
                        break;
                    }

                    Log.e("Socket", "recv:"+ readSize + "/" + size );
                    recvSize += readSize;
                }

                if( recvSize == size ) {
                    result = true;
                }

            } catch (IOException e) {
                Log.e("Socket", "exception:");
                e.printStackTrace();
            }
        }
        return result;
    }
}
