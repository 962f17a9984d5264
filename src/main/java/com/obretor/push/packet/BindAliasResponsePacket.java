/*
 * Bind-alias answer under header type 11, read with no body.
 */
package com.obretor.push.packet;

final class BindAliasResponsePacket extends ResponsePacket {

    BindAliasResponsePacket() {
        super(RequestType.BindAliasRequest, 11);
    }
}
