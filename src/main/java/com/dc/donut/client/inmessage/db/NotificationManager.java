package com.dc.donut.client.inmessage.db;

import com.dc.donut.model.ChatUser;

public interface NotificationManager {

    void add(NotificationDao... notifications);

    /**
     * A lookup needs more than the id: the marker text, the post id and the sender are also
     * passed.
     */
    NotificationDao get(String notifId, String markerText, String postNotifId, ChatUser fromUser);

    void markRead(String notifId);

    void markReadAll();

    void markReadForThread(String threadId);
}
