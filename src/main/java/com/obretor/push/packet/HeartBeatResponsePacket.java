/*
 * Heartbeat answer under header type 4, read with no body.
 */
package com.obretor.push.packet;

final class HeartBeatResponsePacket extends ResponsePacket {

    HeartBeatResponsePacket() {
        super(RequestType.HeartBeat, 4);
    }
}
