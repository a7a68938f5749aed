/*
 * Stores incoming notifications unless one with the same thread, marker, text and sender is
 * already stored with the same or a later creation time. It then raises one system notification
 * for the last record it stored.
 */
package com.dc.donut.client.inmessage;

import com.dc.donut.client.inmessage.db.NotificationDao;
import com.dc.donut.client.inmessage.db.NotificationManager;
import com.dc.donut.model.NotificationEvent;

public class NotificationEventHandler implements IServerEventHandler<NotificationEvent> {
    private final NotificationManager notificationManager;
    private final SystemNotificationBuilder systemNotificationBuilder;

    public NotificationEventHandler(NotificationManager notificationManager, SystemNotificationBuilder systemNotificationBuilder) {
        this.notificationManager = notificationManager;
        this.systemNotificationBuilder = systemNotificationBuilder;
    }

    @Override
    public void handle(NotificationEvent... events) throws Exception {
        NotificationDao newDao = null;
        for (int i = 0; i < events.length; i++) {
            //add only when no matching notification is stored or the stored one is older
            NotificationDao dao = DataTransformer.transform(events[i].getNotification());
            NotificationDao existingDao = notificationManager.get(dao.getThreadId(), dao.getNotifTextMarker(), dao.getNotifText(), dao.getFromUser());
            // A record is replaced only by a strictly newer one. For example, a stored createdOn
            // of 10:00 with an incoming one of 10:00 gives before() false, so the incoming record
            // is skipped.
            if (existingDao == null || existingDao.getCreatedOn().before(dao.getCreatedOn())) {
                notificationManager.add(dao);
                newDao = dao;
            }
        }
        // newDao is the last record added in array order, not the one with the latest createdOn.
        // If no event was stored, including an empty batch, no system notification is raised.
        if (newDao != null) {
            //create system notification with latest notification
            systemNotificationBuilder.createNotification(newDao);
        }
    }
}
