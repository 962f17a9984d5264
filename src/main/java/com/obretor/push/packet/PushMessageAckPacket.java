/*
 * Outgoing message ack: RequestType PushMessageAck sent under header type 3.
 */
package com.obretor.push.packet;

final class PushMessageAckPacket extends RequestPacket {

    PushMessageAckPacket() {
        super(RequestType.PushMessageAck, 3);
    }
}
