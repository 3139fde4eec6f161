/*
 * Lists packet payload kinds as an enum nested in a holder class.
 */
package com.galdavik.airmovie.packet;

public class PacketDateType {
	public static enum packetdatetype {
		PacketNone,
	 	PacketJSON,
	 	PacketTEXT,
	 	PacketBINART,
	 	PacketNEXT
	}
}
