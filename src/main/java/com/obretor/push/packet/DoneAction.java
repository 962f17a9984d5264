/*
 * State action that passes the packet to the machine callback's onRequestDone.
 */
package com.obretor.push.packet;

final class DoneAction extends StateAction {

    DoneAction(StateMachine machine) {
        super(machine);
    }

    @Override
    void execute(Object packet) {
        machine.callback.onRequestDone(packet);
    }
}
