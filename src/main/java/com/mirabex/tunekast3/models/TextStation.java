/*
 * Mutable holder filled through its setters; both fields stay null until set, so getMessage
 * returns null for an answer that carried no message.
 */
package com.mirabex.tunekast3.models;

/**
 * Answer of the server to a text message sent to the station: a return code and the message to
 * show the user.
 */
public class TextStation {

    private String code;
    private String message;

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
