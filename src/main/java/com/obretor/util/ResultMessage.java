/*
 * Plain holder for a result's type, code, id and message, with public mutable fields.
 */
package com.obretor.util;

/**
 * The result of an action, broadcast to the app by log.Logger.sendResult.
 */
public final class ResultMessage {
    public String type;
    public int code;
    public String id;
    public String message;
}
