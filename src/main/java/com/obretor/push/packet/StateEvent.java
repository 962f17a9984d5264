/*
 * The three events that drive StateMachine's transitions between connection states.
 */
package com.obretor.push.packet;

public enum StateEvent {
    SEND,
    RECEIVE,
    REQUEST_DONE
}
