/*
 * Declares an empty packet class with no fields or methods.
 */
package com.galdavik.airmovie.packet;

public class Packet {
}
