/*
 * State action that passes the packet to the machine callback's onSend.
 */
package com.obretor.push.packet;

final class SendAction extends StateAction {

    SendAction(StateMachine machine) {
        super(machine);
    }

    @Override
    void execute(Object packet) {
        machine.callback.onSend(packet);
    }
}
