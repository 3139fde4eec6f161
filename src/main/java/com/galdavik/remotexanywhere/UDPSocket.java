/*
 * Wraps a DatagramSocket as a one-peer server. listen binds the socket, and recv gathers datagrams
 * into the caller's buffer while remembering the sender of the latest one. send replies to that
 * remembered sender, so it only works after recv has received at least one packet. disconnect
 * closes the socket and clears all of this state, after which listen can bind again. Only listen,
 * isListening and disconnect are synchronized.
 */
package com.galdavik.remotexanywhere;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPSocket {

	/**
	 * Socket bound by listen. Null means not listening, and recv, send and disconnect all check it
	 * first.
	 */
	private DatagramSocket m_sock;
	private DatagramPacket m_recvPacket;
	private DatagramPacket m_sendPacket;
	/**
	 * Sender of the most recent datagram. It is overwritten on every receive, so replies go to
	 * whoever sent last.
	 */
	private InetAddress m_clientAddr;
	private int m_clientPort;


	public UDPSocket() {
	}
	
	/**
	 * Resolves dn to a local address and binds on it. An unknown host or a port in use is logged
	 * and gives false, and m_sock keeps its previous value.
	 */
	public synchronized boolean listen(String dn, int port) {
		do {
			try {
				InetAddress serverAddr = InetAddress.getByName(dn);
				m_sock = new DatagramSocket(port, serverAddr);
				Util.log("UDP", "UDP Listening Start");
			}
			catch (Exception ex) {
				Util.log("UDP", String.format("Udp Listening Failed [%s]", ex.toString()));
				ex.printStackTrace();
				return false;
			}
		} while(false);
		return true;
	}
	
	/**
	 * Receive timeout in milliseconds. It is applied again before every receive call.
	 */
	private final int UDP_TIME_OUT = 1000;
	
	/**
	 * Appends datagrams in arrival order at offset recvSize until at least size bytes have
	 * arrived. The result is true only for an exact total: with size 3000, datagrams of 1400, 1400
	 * and 200 give true. A datagram that crosses the limit is still copied whole, so 1400 three
	 * times gives 4200 and false. A one-second silence makes receive throw, which ends the loop
	 * with the partial data left in the buffer.
	 */
	public boolean recv(byte[] data, int size) {
		boolean result = false;
		int recvSize = 0;
		byte[] recvData = new byte[64 * 1024 * 1024];	// 64Mbyte
		
		if (null != m_sock) {
			m_recvPacket = new DatagramPacket(recvData, recvData.length);
			do {
				while(recvSize < size) {
					try {
						m_sock.setSoTimeout(UDP_TIME_OUT);
						m_sock.receive(m_recvPacket);
						
						int readSize = m_recvPacket.getLength();
						
						// Recorded before the length check, so even a datagram that is not copied
						// changes the reply target.
						m_clientAddr = m_recvPacket.getAddress();
						m_clientPort = m_recvPacket.getPort();
						if (-1 != readSize) {
							Util.log("UDP", String.format("Recv : [%d/%d]", readSize, size));
							System.arraycopy(recvData, 0, data, recvSize, readSize);
							recvSize += readSize;
						}
						else {
							break;
						}
					} catch (Exception ex) {
						Util.log("UDP", String.format("exception : [%s]", ex.toString()));
						ex.printStackTrace();
						break;
					}
				}
				// only an exact match of the expected size counts as success
				result = (recvSize == size);
				break;
			} while(false);
		}
		return result;
	}
	
	/**
	 * Sends data as one datagram to the last sender seen by recv. It returns false when not
	 * listening, when nothing has been received yet, or when the send throws.
	 */
	public boolean send(byte[] data) {
		boolean bRet = false;
		do {
			if ((null == m_sock) || (null == m_clientAddr)) {
				break;
			}
			try {
				m_sendPacket = new DatagramPacket(data, data.length, m_clientAddr, m_clientPort);
				m_sock.send(m_sendPacket);
				Util.log("UDP", String.format("Send:[%d]", data.length));
				bRet = true;
			}
			catch(Exception ex) {
				Util.log("UDP", String.format("Send Error : [%s]", ex.toString()));
				ex.printStackTrace();
			}
			break;
		} while (false);
		return bRet;
	}
	
	public synchronized boolean isListening() {
		if (null == m_sock) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true only when an open socket existed and closing it did not throw. The finally
	 * block clears every field either way, so isListening turns false and send fails until listen
	 * and recv run again.
	 */
	public synchronized boolean disconnect() {
		boolean bRet = false;
		do {
			if (null != m_sock) {
				try {
					if (!m_sock.isClosed()) {
						m_sock.close();
					}
					bRet = true;
					Util.log("UDP", "Disconnected");
				} catch (Exception ex) {
					Util.log("UDP", "Error:Disconnect");
					ex.printStackTrace();
				} finally {
					m_sock = null;
					m_recvPacket = null;
					m_sendPacket = null;
					m_clientAddr = null;
				}
			}
		} while(false);
		return bRet;
	}
}
