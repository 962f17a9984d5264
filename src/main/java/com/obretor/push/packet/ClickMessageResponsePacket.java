/*
 * Click answer under header type 7, read with no body.
 */
package com.obretor.push.packet;

final class ClickMessageResponsePacket extends ResponsePacket {

    ClickMessageResponsePacket() {
        super(RequestType.ClickMessageRequest, 7);
    }
}
