/*
 * Base for the work a transition runs; subclasses reach the machine through the shared field.
 */
package com.obretor.push.packet;

/**
 * What a transition does: hands the packet to the machine's callback.
 */
abstract class StateAction {
    final StateMachine machine;

    StateAction(StateMachine machine) {
        this.machine = machine;
    }

    abstract void execute(Object packet);
}
