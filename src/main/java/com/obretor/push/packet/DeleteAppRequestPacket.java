/*
 * Outgoing delete-app request: RequestType DeleteAppRequest sent under header type 6.
 */
package com.obretor.push.packet;

final class DeleteAppRequestPacket extends RequestPacket {

    DeleteAppRequestPacket() {
        super(RequestType.DeleteAppRequest, 6);
    }
}
