/*
 * Add-app answer under header type 5, read with no body.
 */
package com.obretor.push.packet;

final class AddAppResponsePacket extends ResponsePacket {

    AddAppResponsePacket() {
        super(RequestType.AddAppRequest, 5);
    }
}
