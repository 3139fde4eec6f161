package com.galdavik.airmovie.packet;

public class PacketDateType {
	/**
	 * Ordinals follow declaration order, so reordering or inserting values changes them.
	 */
	public static enum packetdatetype {
		PacketNone,
	 	PacketJSON,
	 	PacketTEXT,
	 	PacketBINART,
	 	PacketNEXT
	}
}
