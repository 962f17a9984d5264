/*
 * Tracks the connection's protocol phase as a table of (state, event) to (next state, action)
 * rows: registration, then login, then an idle state from which requests and responses flow in
 * either direction. dispatch finds the row for the current state and event, moves the state and
 * runs that row's action with the given packet. An event with no matching row is dropped and the
 * state does not change. Each action is built with a reference to this machine.
 */
package com.obretor.push.packet;

import com.obretor.common.Logger;

import java.util.Vector;

public final class StateMachine {
    /**
     * Package-private, so actions in this package can reach it through the machine they were built
     * with.
     */
    StateCallback callback;
    private ConnectionState state;
    private Vector<Transition> transitions;

    static int baseId = 10000;

    public StateMachine(StateCallback callback, ConnectionState initState) {
        transitions = new Vector<Transition>();
        this.callback = callback;
        state = initState;

        // 初始化状态迁移矩阵
        addTransition(ConnectionState.UNREGISTERED, StateEvent.SEND, ConnectionState.SEND_REGISTER_PENDING, sendAction());
        // The full start-up path is UNREGISTERED, then SEND, RECEIVE and REQUEST_DONE to
        // REGISTERED, then SEND, RECEIVE and REQUEST_DONE again to CONNECTED_IDLE.
        addTransition(ConnectionState.SEND_REGISTER_PENDING, StateEvent.RECEIVE, ConnectionState.RECEIVE_REGISTER_RESPONSE_PENDING, receiveAction());
        addTransition(ConnectionState.RECEIVE_REGISTER_RESPONSE_PENDING, StateEvent.REQUEST_DONE, ConnectionState.REGISTERED,
                new RegisteredAction(this)
        );
        addTransition(ConnectionState.REGISTERED, StateEvent.SEND, ConnectionState.SEND_LOGIN_PENDING, sendAction());
        addTransition(ConnectionState.SEND_LOGIN_PENDING, StateEvent.RECEIVE, ConnectionState.RECEIVE_LOGIN_RESPONSE_PENDING, receiveAction());
        addTransition(ConnectionState.RECEIVE_LOGIN_RESPONSE_PENDING, StateEvent.REQUEST_DONE, ConnectionState.CONNECTED_IDLE, doneAction());
        addTransition(ConnectionState.CONNECTED_IDLE, StateEvent.SEND, ConnectionState.SEND_REQUEST_PENDING, sendAction());
        addTransition(ConnectionState.SEND_REQUEST_PENDING, StateEvent.RECEIVE, ConnectionState.RECEIVE_RESPONSE_PENDING, receiveAction());
        addTransition(ConnectionState.RECEIVE_RESPONSE_PENDING, StateEvent.REQUEST_DONE, ConnectionState.CONNECTED_IDLE, doneAction());
        // A send while a response is still awaited is allowed; the next RECEIVE returns to waiting
        // for the response.
        addTransition(ConnectionState.RECEIVE_RESPONSE_PENDING, StateEvent.SEND, ConnectionState.RESPONSE_PENDING_GOT_REQUEST, sendAction());
        addTransition(ConnectionState.RESPONSE_PENDING_GOT_REQUEST, StateEvent.RECEIVE, ConnectionState.RECEIVE_RESPONSE_PENDING, receiveAction());
        addTransition(ConnectionState.CONNECTED_IDLE, StateEvent.RECEIVE, ConnectionState.RECEIVE_REQUEST_PENDING, receiveAction());
        addTransition(ConnectionState.RECEIVE_REQUEST_PENDING, StateEvent.REQUEST_DONE, ConnectionState.CONNECTED_IDLE, doneAction());
        addTransition(ConnectionState.RECEIVE_REQUEST_PENDING, StateEvent.SEND, ConnectionState.SEND_RESPONSE_PENDING, sendAction());
        // A response sent to a server request completes the exchange on REQUEST_DONE with no
        // further receive.
        addTransition(ConnectionState.SEND_RESPONSE_PENDING, StateEvent.REQUEST_DONE, ConnectionState.CONNECTED_IDLE, doneAction());
    }

    /**
     * Each call adds a row in order, and dispatch checks the rows in that order.
     */
    private void addTransition(ConnectionState present, StateEvent event, ConnectionState next,
                               StateAction action) {
        Transition transition =
                new Transition(this, present, event, next, action);
        transitions.add(transition);
    }

    /**
     * Each row gets its own action object, so actions hold no state shared between transitions
     * beyond the machine itself.
     */
    private StateAction receiveAction() {
        return new ReceiveAction(this);
    }

    private StateAction sendAction() {
        return new SendAction(this);
    }

    private StateAction doneAction() {
        return new DoneAction(this);
    }

    public final void dispatch(StateEvent event, Object packet) {
        // The loop does not stop after a match. No row's target state is a source for the same
        // event, so at most one row fires per call; adding such a pair would chain both rows in
        // one dispatch.
        for (int i = 0; i < transitions.size(); i++) {
            Transition transition = transitions.elementAt(i);
            if (state == transition.from && event == transition.event) {
                Logger.log("PushSdk", "New state:" + transition.to + " Old state:" + state);
                // The state changes before the action runs, so the action sees the new state.
                state = transition.to;
                transition.action.execute(packet);
            }
        }
    }

}
