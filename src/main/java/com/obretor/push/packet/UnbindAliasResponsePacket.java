/*
 * Answer packet to an unbind-alias request, with the same request type.
 */
package com.obretor.push.packet;

final class UnbindAliasResponsePacket extends ResponsePacket {

    UnbindAliasResponsePacket() {
        super(RequestType.UnbindAliasRequest, 12);
    }
}
