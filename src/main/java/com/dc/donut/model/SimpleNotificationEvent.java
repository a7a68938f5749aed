/*
 * Wraps one SimpleNotification, null until set; that is a separate type from Notification.
 */
package com.dc.donut.model;

public class SimpleNotificationEvent {
    private SimpleNotification simpleNotification;

    public SimpleNotification getSimpleNotification() {
        return simpleNotification;
    }

    public void setSimpleNotification(SimpleNotification simpleNotification) {
        this.simpleNotification = simpleNotification;
    }
}
