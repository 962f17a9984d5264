/*
 * State action that passes the packet to the machine callback's onRegistered.
 */
package com.obretor.push.packet;

final class RegisteredAction extends StateAction {

    RegisteredAction(StateMachine machine) {
        super(machine);
    }

    @Override
    void execute(Object packet) {
        machine.callback.onRegistered(packet);
    }
}
