/*
 * Outgoing event-state request: RequestType EventStateRequest sent under header type 4.
 */
package com.obretor.push.packet;

final class EventStateRequestPacket extends RequestPacket {

    EventStateRequestPacket() {
        super(RequestType.EventStateRequest, 4);
    }
}
