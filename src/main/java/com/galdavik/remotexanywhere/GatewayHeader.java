/*
 * Fields of the fixed connection header that the gateway client serializes and checksums.
 */
package com.galdavik.remotexanywhere;

public class GatewayHeader {
    public int magicNumber = 0x98091436;
    public int size = 68;
    public int crc = 0;
    public int pin = 0;
    public long  ip = 0;
    public int port = 0;
    public int reserved = 0;
}
