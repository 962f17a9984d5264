/*
 * Add-tag answer under header type 8, read with no body.
 */
package com.obretor.push.packet;

final class AddTagResponsePacket extends ResponsePacket {

    AddTagResponsePacket() {
        super(RequestType.AddTagRequest, 8);
    }
}
