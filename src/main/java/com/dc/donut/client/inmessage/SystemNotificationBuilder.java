/*
 * Raises a system notification from a stored NotificationDao or a SimpleNotification, and clears
 * it.
 */
package com.dc.donut.client.inmessage;

import com.dc.donut.client.inmessage.db.NotificationDao;
import com.dc.donut.model.SimpleNotification;

public interface SystemNotificationBuilder {
    void createNotification(NotificationDao notificationDao);

    void createNotification(SimpleNotification simpleNotification);

    void clearNotification();
}
