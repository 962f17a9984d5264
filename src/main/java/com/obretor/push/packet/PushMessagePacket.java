/*
 * Incoming pushed message, read as a PushMessageBody; it shares header type 3 and RequestType
 * PushMessageAck with the ack.
 */
package com.obretor.push.packet;

/**
 * A message the server pushes; getType is the ack that answers it.
 */
final class PushMessagePacket extends ResponsePacket {

    PushMessagePacket() {
        super(RequestType.PushMessageAck, 3);
    }

    @Override
    protected JsonModel newBody() {
        return new PushMessageBody();
    }
}
