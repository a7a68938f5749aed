package com.dc.donut.client.inmessage.db;

import com.dc.donut.model.ChatUser;

public interface NotificationManager {

    void add(NotificationDao... notifications);

    /**
     * A lookup needs more than the thread id: the marker text, the text and the sender are also
     * passed.
     */
    NotificationDao get(String threadId, String notifTextMarker, String notifText, ChatUser fromUser);

    void markRead(String notifId);

    void markReadAll();

    void markReadForThread(String threadId);
}
