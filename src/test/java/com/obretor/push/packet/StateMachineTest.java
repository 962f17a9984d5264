/*
 * Checks that a StateMachine built in the unregistered state passes a scripted run of register,
 * login, tag, push and alias packets to a recording callback. It also checks that it drops events
 * that answer nothing. Each dispatch is one event with its packet, and the final assertion
 * compares the whole ordered list of callback calls.
 */
package com.obretor.push.packet;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {
    /**
     * Each callback call is added here in order as its name and packet, so the assertion checks
     * both which callbacks fire and their sequence.
     */
    private final List<String> calls = new ArrayList<String>();

    private final StateCallback callback = new StateCallback() {
        public void onSend(Object packet) {
            calls.add("send " + packet);
        }

        public void onReceive(Object packet) {
            calls.add("receive " + packet);
        }

        public void onRequestDone(Object packet) {
            calls.add("done " + packet);
        }

        public void onRegistered(Object packet) {
            calls.add("registered " + packet);
        }
    };

    @Test
    public void registerLoginAndRequestsReachTheCallbackAndStrayEventsAreIgnored() {
        // The machine starts unregistered, so this first RECEIVE has no request to answer and
        // leaves no entry.
        StateMachine machine = new StateMachine(callback, ConnectionState.UNREGISTERED);
        machine.dispatch(StateEvent.RECEIVE, "stray");
        machine.dispatch(StateEvent.SEND, "register");
        machine.dispatch(StateEvent.RECEIVE, "token");
        // The expected list has "registered token" and no "done token", so finishing the register
        // request goes to onRegistered instead of onRequestDone.
        machine.dispatch(StateEvent.REQUEST_DONE, "token");
        machine.dispatch(StateEvent.SEND, "login");
        machine.dispatch(StateEvent.RECEIVE, "session");
        machine.dispatch(StateEvent.REQUEST_DONE, "session");
        // A second REQUEST_DONE after the login has finished records nothing.
        machine.dispatch(StateEvent.REQUEST_DONE, "stray");
        // a push message while an answer is awaited: its ack is parked until the answer comes
        machine.dispatch(StateEvent.SEND, "tag");
        machine.dispatch(StateEvent.RECEIVE, "push");
        machine.dispatch(StateEvent.SEND, "ack");
        // The tag request is still pending here, and this REQUEST_DONE records no "done push";
        // only the tag answer's REQUEST_DONE later gives "done tagged".
        machine.dispatch(StateEvent.REQUEST_DONE, "push");
        machine.dispatch(StateEvent.RECEIVE, "tagged");
        machine.dispatch(StateEvent.REQUEST_DONE, "tagged");
        // a push message while idle
        machine.dispatch(StateEvent.RECEIVE, "push2");
        machine.dispatch(StateEvent.SEND, "ack2");
        // When nothing is pending, the push's REQUEST_DONE does reach onRequestDone.
        machine.dispatch(StateEvent.REQUEST_DONE, "push2");
        machine.dispatch(StateEvent.SEND, "alias");

        // The script makes eighteen dispatches and gets fifteen entries: the stray RECEIVE, the
        // stray REQUEST_DONE and the push's REQUEST_DONE during the tag request are dropped.
        assertEquals(Arrays.asList("send register", "receive token", "registered token",
                "send login", "receive session", "done session", "send tag", "receive push",
                "send ack", "receive tagged", "done tagged", "receive push2", "send ack2",
                "done push2", "send alias"), calls);
    }
}
