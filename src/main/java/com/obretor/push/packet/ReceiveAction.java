/*
 * State action that passes the packet to the machine callback's onReceive.
 */
package com.obretor.push.packet;

final class ReceiveAction extends StateAction {

    ReceiveAction(StateMachine machine) {
        super(machine);
    }

    @Override
    void execute(Object packet) {
        machine.callback.onReceive(packet);
    }
}
