/*
 * Declares an empty class with no members.
 */
package com.galdavik.remotexanywhere;

public class Packet
{
}
