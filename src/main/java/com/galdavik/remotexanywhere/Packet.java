package com.galdavik.remotexanywhere;

/**
 * Declares no fields or methods; instances carry no state.
 */
public class Packet
{
}
