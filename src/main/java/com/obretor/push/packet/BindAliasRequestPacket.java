/*
 * Outgoing bind-alias request: RequestType BindAliasRequest sent under header type 11.
 */
package com.obretor.push.packet;

final class BindAliasRequestPacket extends RequestPacket {

    BindAliasRequestPacket() {
        super(RequestType.BindAliasRequest, 11);
    }
}
