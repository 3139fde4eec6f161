package com.galdavik.airmovie.packet;

/**
 * Declares no fields or methods, so an instance carries no state.
 */
public class Packet {
}
