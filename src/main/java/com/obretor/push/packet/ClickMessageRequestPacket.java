/*
 * Outgoing click request: RequestType ClickMessageRequest sent under header type 7.
 */
package com.obretor.push.packet;

final class ClickMessageRequestPacket extends RequestPacket {

    ClickMessageRequestPacket() {
        super(RequestType.ClickMessageRequest, 7);
    }
}
