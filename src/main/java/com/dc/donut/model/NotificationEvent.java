/*
 * Wraps one Notification, which DataTransformer turns into an unread NotificationDao.
 */
package com.dc.donut.model;

public class NotificationEvent {
    private Notification notification;

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }
}
