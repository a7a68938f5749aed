/*
 * A notification reduced to one message string, with no thread or sender.
 */
package com.dc.donut.model;

public class SimpleNotification {
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
