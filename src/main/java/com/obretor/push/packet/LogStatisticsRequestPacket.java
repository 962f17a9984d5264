/*
 * Outgoing statistics request: RequestType LogStatisticsRequest sent under header type 10.
 */
package com.obretor.push.packet;

final class LogStatisticsRequestPacket extends RequestPacket {

    LogStatisticsRequestPacket() {
        super(RequestType.LogStatisticsRequest, 10);
    }
}
