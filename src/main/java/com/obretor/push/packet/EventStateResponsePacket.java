/*
 * Event-state answer under header type 4, read with no body.
 */
package com.obretor.push.packet;

final class EventStateResponsePacket extends ResponsePacket {

    EventStateResponsePacket() {
        super(RequestType.EventStateRequest, 4);
    }
}
