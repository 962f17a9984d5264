/*
 * Lets state code hand an event to the connection, which stores it before sending it.
 */
package com.obretor.push;

public interface EventSender {

    /**
     * Stores the event under key and sends it; false when it could not be stored.
     */
    boolean addEvent(String key, String text);
}
