/*
 * Statistics answer under header type 10, read with no body.
 */
package com.obretor.push.packet;

final class LogStatisticsResponsePacket extends ResponsePacket {

    LogStatisticsResponsePacket() {
        super(RequestType.LogStatisticsRequest, 10);
    }
}
