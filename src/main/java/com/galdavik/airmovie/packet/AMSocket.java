/*
 * Wraps one TCP connection that sends JSON commands framed by PacketFrame and reads framed,
 * compressed replies back as strings. connect opens the socket and its buffered streams, which
 * send, recv and recvPacket then share, so connect has to succeed before any of them is called.
 * request builds the JSON text with makeCommand, frames it with PacketFrame.DataToStream and
 * passes it to send. recvPacket reads a fixed-size header, then the compressed body through recv,
 * and decompresses it with PacketFrame. getNetwork reports whether the device is on mobile data or
 * wifi.
 */
package com.galdavik.airmovie.packet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class AMSocket {
	public String COMMAND_DEVICE	= "device.connect";
	public String COMMAND_SEARCH	= "files.search";
	public String FOLDER			= "directories";
	public String FILES				= "files";
	
	/**
	 * Null until connect runs; the other methods call into it directly, so they depend on connect
	 * having been called.
	 */
	private Socket socket; 
	private BufferedInputStream bis;
	private BufferedOutputStream bos;
	
	// Socket Connect
	public boolean connect(String addr, int port) {
		boolean success = false;
		InetAddress inetaddr = null;
		try {
			inetaddr = InetAddress.getByName(addr);
			socket = new Socket();
			SocketAddress sockaddr = new InetSocketAddress(inetaddr, port);
			// Waits at most 5000 ms for the connection; a timeout arrives as an IOException and
			// returns false.
			socket.connect(sockaddr , 5000);
		} catch (UnknownHostException e1) {
			Log.e("Socket","error: unknown host exception");
			e1.printStackTrace();
			return success;
		} catch (IOException e1) {
			Log.e("Socket","error: io exception");
			e1.printStackTrace();
			return success;
		}
		try { 
			bos = new BufferedOutputStream(socket.getOutputStream());
			bis = new BufferedInputStream(socket.getInputStream());
			success = true;
		} catch (IOException e) {
			Log.e("BOS or BIS", "수신실패");
			e.printStackTrace();
			// If the streams cannot be opened, the already connected socket is closed so that a
			// false result does not leave the connection open.
			if(!socket.isClosed()) {
				try {socket.close();}catch(IOException ioe){ Log.e("IOE", "socket.close() 실패 "); ioe.printStackTrace();}
			}
		}
		return success;
	}
	// Socket Send 
	public boolean send(byte[] bytes) {
		boolean isConnect = false;
		// isConnected stays true after a socket is closed, so a closed socket still reaches the
		// write, fails there and returns false.
		if(socket.isConnected()) {
			try {
				bos.write(bytes);
				// flush pushes the buffered bytes out now rather than waiting for the buffer to
				// fill.
				bos.flush();
				Log.i("Socket","send "+bytes.length+" bytes");
				isConnect = true;
			} catch (IOException e) {
				Log.e("BOS", "전송 실패");
				e.printStackTrace();
			}
		}
		return isConnect;
	}
	
	// packet recv
	public String recvPacket() {
		String readData = null;
		PacketFrame pf = null;
		int readCnt = 0;
		// Holding this object's lock keeps two recvPacket callers from interleaving their header
		// and body reads on the shared stream.
		synchronized(this) {
			if(socket.isConnected()==true){
				pf = new PacketFrame();
				// The header length comes from pf.wFrameSize, and recv must fill all of it.
				byte[] headerBytes = new byte[pf.wFrameSize];
				// recv gives null when the stream ends before the whole header, which counts as 0 bytes.
				readCnt = (recv(headerBytes, headerBytes.length) == null) ? 0 : headerBytes.length;
				if(readCnt == 0 || readCnt < headerBytes.length){
					Log.e("pf", "오류");
				}else if(pf.StreamToData(headerBytes, pf)){
					byte[] buf = null;
					try{
						// Bodies larger than 0x4000000 bytes (64 MiB) are refused before
						// allocating, which leaves buf null so that null is returned.
						if(pf.dwcompressedSize>0x4000000){
							Log.e("Recv Data", "dwCompressedSize Out of MemoryError");
						} else {
							// A negative size throws here, and the catch returns null.
							buf = new byte[pf.dwcompressedSize];
							buf = recv(buf, pf.dwcompressedSize);
						}
					} catch (Exception e){
						Log.e("Recv Data", "dwCompressedSize Fail");
						return readData;
					}
					if(buf != null){
						readCnt = buf.length;
						if(readCnt != 0 && readCnt >= pf.dwcompressedSize){
							Log.e("buf Read Size", Integer.toString(readCnt));
							Log.e("Decompressed Size", Integer.toString(pf.dwcompressedSize));
							byte[] realData = pf.Decompress(buf, pf.dwOriginalSize);
							if(realData != null){
								// The text is built even when the decompressed length differs from
								// dwOriginalSize; the mismatch is only logged.
								if(realData.length == pf.dwOriginalSize){
									readData = new String(realData);
								} else {
									Log.e("Recv Original Data", "수신 실패");
									readData = new String(realData);
								}
							}
						}
					}
				}
			}
		}
		return readData;
	}
	
	// Returns null when the stream ends or fails before length bytes arrive
	public byte[] recv(byte[] buf, int length) {
		int tot = 0;
		int len = 0;
		// Loops because one read can return fewer bytes than asked: with length 10, reads of 4
		// then 6 fill buf, while end of stream after 4 returns null.
		while(tot<length){
			try {
				len = bis.read(buf, tot, length - tot);
				if(-1!=len){
					tot += len;
					Log.e("Socket", "RECV:" + len + "/" + length );
				}else {
					buf = null;
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
				buf = null;
				break;
			}
		}
		return buf;
	}
	
	// Socket Disconnect
	public boolean Disconnect() {
		boolean isDisconnected = false;
		try {
			// Closing the socket also closes the streams opened in connect; a later connect
			// creates a new socket.
			socket.close();
			isDisconnected = true;
		} catch (IOException e) {
			Log.e("DisConnect", "연결 종료 실패");
			e.printStackTrace();
		}
		return isDisconnected;
	}
	
	// 현재 socket 연결상태
	public boolean isConnect(){
		boolean isConnect = false;
		try {
			// The catch turns a call made before connect, while socket is still null, into false.
			isConnect = socket.isConnected();
		}catch(Exception e ){
			isConnect = false;
		}
		return isConnect;
	}
	
	public boolean isClosed() {
		return socket.isClosed();
	}
	
	public boolean isBound() {
		return socket.isBound();
	}
	
	public boolean isInputShutdown() {
		return socket.isInputShutdown();
	}
	
	public boolean isOutputShutdown() {
		return socket.isOutputShutdown();
	}
	
	public String GetIP() {
		return socket.getInetAddress().toString();
	}
	
	public int GetPort() {
		return socket.getPort();
	}
	
	// 현재 접속 중인 네트워크
	public String getNetwork(Context c) {
		String network = "not connected";
		ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		 // Mobile is checked first, so "3g" is returned when both mobile and wifi are connected.
		 if(mobile != null && mobile.isConnected()) {
			 network = "3g";
		 }else if(wifi != null && wifi.isConnected()) {
			 network = "wifi";
		 }
		return network;
	}
	
	public boolean jsonIsNull(JSONObject jsonobj, String key, String tag) {
		boolean result = false;
		// org.json isNull is true both for a missing key and for a key holding JSON null.
		if( jsonobj.isNull(key) ){
			Log.e(tag, "is NULL");
			result = true;
		}
		return result;
	}

	public String makeCommand(String command, String param) {
		String makecommand = null;
		try {
			JSONObject tmpjson = new JSONObject();
			// Produces an object with value and command keys; null is returned if building it
			// fails.
			tmpjson.put("value", param);
			tmpjson.put("command", command);
			makecommand = tmpjson.toString();
		} catch (Exception e) {
			Log.e("makeCommand", e.toString());
			Log.e("makeCommand", "MakeCommand is Failed");
		}
		return makecommand;
	}
	
	public boolean request(String command, String param, int magicNum){
		PacketFrame pf = new PacketFrame();
		String makeCom = makeCommand(command, param);
		
		// DataToStream frames the JSON with the given magic number; the result only reports
		// whether send wrote the frame.
		if(send(pf.DataToStream(makeCom, magicNum)) ){
			return true;
		} else {
			return false;
		}
	}
}
