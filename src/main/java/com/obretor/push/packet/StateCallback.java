package com.obretor.push.packet;

/**
 * What StateMachine's actions hand each packet to: the push connection.
 */
public interface StateCallback {

    /** Writes the packet; the machine has moved to a send state. */
    void onSend(Object packet);

    /** Takes a packet read from the server. */
    void onReceive(Object packet);

    /** An exchange is done: the machine is idle again. */
    void onRequestDone(Object packet);

    /** The register answer is done: the machine is at REGISTERED and waits for the login. */
    void onRegistered(Object packet);
}
