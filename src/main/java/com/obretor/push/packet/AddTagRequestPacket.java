/*
 * Outgoing add-tag request: RequestType AddTagRequest sent under header type 8.
 */
package com.obretor.push.packet;

final class AddTagRequestPacket extends RequestPacket {

    AddTagRequestPacket() {
        super(RequestType.AddTagRequest, 8);
    }
}
