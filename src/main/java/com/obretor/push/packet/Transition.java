/*
 * A fixed row of the state table, holding the source state, the event, the target state and the
 * action run on that event.
 */
package com.obretor.push.packet;

/**
 * One row of StateMachine's table: on event in state from, go to state to and run action.
 */
final class Transition {
    final ConnectionState from;
    final StateEvent event;
    final ConnectionState to;
    final StateAction action;

    Transition(StateMachine machine, ConnectionState from, StateEvent event, ConnectionState to,
               StateAction action) {
        this.from = from;
        this.event = event;
        this.to = to;
        this.action = action;
    }
}
