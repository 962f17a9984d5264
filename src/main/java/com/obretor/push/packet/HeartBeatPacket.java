/*
 * Outgoing heartbeat: RequestType HeartBeat sent under header type 4.
 */
package com.obretor.push.packet;

final class HeartBeatPacket extends RequestPacket {

    HeartBeatPacket() {
        super(RequestType.HeartBeat, 4);
    }
}
