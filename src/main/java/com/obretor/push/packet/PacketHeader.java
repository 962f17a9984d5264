/*
 * Plain holder of header fields; each new header starts with the default flags and a zeroed
 * 16-byte reserved block.
 */
package com.obretor.push.packet;

/**
 * The fixed 36-byte header of every packet. flags 0x8004 marks the body as compressed (0x4) and
 * encrypted (0x8000), as Packet.send always writes it; code is the server's result.
 */
public final class PacketHeader {
    public short type;
    public short version;
    public int sequence;
    public int code;
    public int flags = 0x8004;
    public int bodyLength;
    public byte[] reserved = new byte[16];
}
