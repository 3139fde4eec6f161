/*
 * Holds fixed packet-format values: magic number, packet size, revision, parameter size and tag
 * size.
 */
package com.galdavik.airmovie.packet;

public class PacketConstant {
	public static final int PACKET_MAGICNUMBER = 0x31711710;
	public static final int PACKET_SIZE = 55;
	public static final short PACKET_REVISION = 4;
	public static final int PACKET_PARAMSIZE = 64;
	public static final int PACKET_TAGSIZE = 4;
}
