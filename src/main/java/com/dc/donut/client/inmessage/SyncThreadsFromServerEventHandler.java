/*
 * Unpacks each sync event into a nested subscribe event, a thread-update event and notification
 * events. These go to the same handler instances InMessageProcessor uses for direct events.
 * Afterwards both sync state managers are told about the event. Events are processed one at a
 * time: the subscribe part runs first, then the update, then the notifications, then the two state
 * callbacks. The subscribe and update parts are each optional and skipped when null.
 */
package com.dc.donut.client.inmessage;

import com.dc.donut.model.NotificationEvent;
import com.dc.donut.model.SubscribeThreadEvent;
import com.dc.donut.model.SyncThreadsFromServerEvent;
import com.dc.donut.model.ThreadUpdateEvent;

public class SyncThreadsFromServerEventHandler implements IServerEventHandler<SyncThreadsFromServerEvent> {
    private final SyncStateManager syncStateManager1;
    private final SyncStateManager syncStateManager2;
    private final IServerEventHandler<ThreadUpdateEvent> threadUpdateEventHandler;
    private final IServerEventHandler<SubscribeThreadEvent> subscribeThreadEventHandler;
    private final IServerEventHandler<NotificationEvent> notificationEventHandler;

    public SyncThreadsFromServerEventHandler(SyncStateManager syncStateManager1, SyncStateManager syncStateManager2, IServerEventHandler<ThreadUpdateEvent> threadUpdateEventHandler, IServerEventHandler<SubscribeThreadEvent> subscribeThreadEventHandler, IServerEventHandler<NotificationEvent> notificationEventHandler) {
        this.syncStateManager1 = syncStateManager1;
        this.syncStateManager2 = syncStateManager2;
        this.threadUpdateEventHandler = threadUpdateEventHandler;
        this.subscribeThreadEventHandler = subscribeThreadEventHandler;
        this.notificationEventHandler = notificationEventHandler;
    }

    @Override
    public void handle(SyncThreadsFromServerEvent... events) throws Exception {
        for (SyncThreadsFromServerEvent event : events) {
            //process sync subscribe event
            if (event.getSubscribeThreadEvent() != null) {
                subscribeThreadEventHandler.handle(event.getSubscribeThreadEvent());
            }

            //process sync update event
            if (event.getThreadUpdateEvent() != null) {
                threadUpdateEventHandler.handle(event.getThreadUpdateEvent());
            }

            //process sync update notification events
            notificationEventHandler.handle(event.getNotificationEvents().toArray(new NotificationEvent[0]));

            //update sync state
            syncStateManager1.syncEventReceived(event);

            syncStateManager2.syncEventReceived(event);
        }
    }
}
