/*
 * Outgoing add-app request: RequestType AddAppRequest sent under header type 5.
 */
package com.obretor.push.packet;

final class AddAppRequestPacket extends RequestPacket {

    AddAppRequestPacket() {
        super(RequestType.AddAppRequest, 5);
    }
}
