/*
 * Delete-app answer under header type 6, read with no body.
 */
package com.obretor.push.packet;

final class DeleteAppResponsePacket extends ResponsePacket {

    DeleteAppResponsePacket() {
        super(RequestType.DeleteAppRequest, 6);
    }
}
