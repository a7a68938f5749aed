/*
 * Turns raw JSON server messages into typed events and passes them in batches to one handler per
 * event type. process reads each string into a ServerEvent envelope. handle then uses the
 * envelope's event name to deserialize the inner payload into the matching class and adds it to a
 * list for that type. After that it calls each handler once per non-empty list, in a fixed order.
 * Most handlers are built in the constructor from storage managers; the feed-order and
 * simple-notification handlers are passed in. The sync handler gets the same subscribe,
 * thread-update and notification handler instances, so synced payloads go through the same code as
 * direct events.
 */
package com.dc.donut.client.inmessage;

import com.dc.donut.client.external.logger.Log;
import com.dc.donut.client.external.logger.LogFactory;
import com.dc.donut.client.external.serialization.JsonFactory;
import com.dc.donut.client.inmessage.db.MuteMappingManager;
import com.dc.donut.client.inmessage.db.NotificationManager;
import com.dc.donut.client.inmessage.db.OpenedThreadManager;
import com.dc.donut.client.inmessage.db.PollResponseManager;
import com.dc.donut.client.inmessage.db.ReplyMappingManager;
import com.dc.donut.client.inmessage.db.SubscribedThreadManager;
import com.dc.donut.client.inmessage.db.ThreadReplyManager;
import com.dc.donut.client.inmessage.db.ThreadVoteStatusManager;
import com.dc.donut.model.DeleteThreadEvent;
import com.dc.donut.model.FeedOrderConstantsUpdateEvent;
import com.dc.donut.model.MuteMappingSyncEvent;
import com.dc.donut.model.NotificationEvent;
import com.dc.donut.model.PollResponseMappingSyncEvent;
import com.dc.donut.model.ReplyEvent;
import com.dc.donut.model.ReplyMappingSyncEvent;
import com.dc.donut.model.ServerEvent;
import com.dc.donut.model.SimpleNotificationEvent;
import com.dc.donut.model.SubscribeThreadEvent;
import com.dc.donut.model.SyncThreadsFromServerEvent;
import com.dc.donut.model.ThreadUpdateEvent;
import com.dc.donut.model.ThreadVotesMappingSyncEvent;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class InMessageProcessor {
    /**
     * Used only to report event names that match no case in handle.
     */
    private final static Log LOG = LogFactory.getLog(InMessageProcessor.class);

    /**
     * Every handler field is final and set once in the constructor, so one processor always uses
     * the same handler instances.
     */
    private final IServerEventHandler<ReplyEvent> replyEventHandler;
    private final IServerEventHandler<SubscribeThreadEvent> subscribeThreadEventHandler;
    private final IServerEventHandler<ThreadUpdateEvent> threadUpdateEventHandler;
    private final IServerEventHandler<ThreadVotesMappingSyncEvent> threadVotesMappingSyncEventHandler;
    private final IServerEventHandler<ReplyMappingSyncEvent> replyMappingSyncEventHandler;
    private final IServerEventHandler<PollResponseMappingSyncEvent> pollResponseMappingSyncEventHandler;

    private final IServerEventHandler<MuteMappingSyncEvent> muteMappingSyncEventHandler;
    private final IServerEventHandler<DeleteThreadEvent> deleteThreadEventHandler;

    /**
     * The notification handler is also shared with the sync handler, so both paths go through the
     * same duplicate check before stored notifications are added.
     */
    private final IServerEventHandler<NotificationEvent> notificationEventHandler;
    private final IServerEventHandler<SyncThreadsFromServerEvent> syncThreadsFromServerEventHandler;
    /**
     * Unlike most handlers here, this one and the simple-notification handler come from the caller
     * instead of being built from managers.
     */
    private final IServerEventHandler<FeedOrderConstantsUpdateEvent> feedOrderConstantsUpdateEventHandler;
    private final IServerEventHandler<SimpleNotificationEvent> simpleNotificationEventHandler;

    /**
     * Both sync state managers get every sync event, syncStateManager1 first; the other managers
     * go to the handlers built below.
     */
    public InMessageProcessor(ThreadReplyManager replyManager,
                              SubscribedThreadManager threadManager,
                              ThreadVoteStatusManager voteStatusManager,
                              ReplyMappingManager replyMappingManager,
                              PollResponseManager pollResponseManager,
                              MuteMappingManager muteMappingManager,
                              NotificationManager notificationManager,
                              SystemNotificationBuilder systemNotificationBuilder,
                              IServerEventHandler<FeedOrderConstantsUpdateEvent> feedOrderConstantsUpdateEventHandler,
                              SyncStateManager syncStateManager1,
                              SyncStateManager syncStateManager2,
                              OpenedThreadManager openedThreadManager,
                              IServerEventHandler<SimpleNotificationEvent> simpleNotificationEventHandler) {
        // replyManager is shared by the reply, subscribe and delete handlers, so all three read
        // and write the same reply store.
        this.replyEventHandler = new ReplyEventHandler(replyManager);
        this.subscribeThreadEventHandler = new SubscribeThreadEventHandler(threadManager, replyManager);
        this.threadUpdateEventHandler = new ThreadUpdateEventHandler(threadManager, openedThreadManager);
        this.threadVotesMappingSyncEventHandler = new ThreadVotesMappingSyncEventHandler(voteStatusManager);
        this.replyMappingSyncEventHandler = new ReplyMappingSyncEventHandler(replyMappingManager);
        this.pollResponseMappingSyncEventHandler = new PollResponseMappingSyncEventHandler(pollResponseManager);
        this.muteMappingSyncEventHandler = new MuteMappingSyncEventHandler(muteMappingManager);
        this.deleteThreadEventHandler = new DeleteThreadEventHandler(threadManager, replyManager);
        this.notificationEventHandler = new NotificationEventHandler(notificationManager, systemNotificationBuilder);
        // Must stay after the thread-update, subscribe and notification assignments: it reads
        // those fields, and moving it earlier would pass nulls into the sync handler.
        this.syncThreadsFromServerEventHandler = new SyncThreadsFromServerEventHandler(syncStateManager1, syncStateManager2, threadUpdateEventHandler, subscribeThreadEventHandler, notificationEventHandler);
        this.feedOrderConstantsUpdateEventHandler = feedOrderConstantsUpdateEventHandler;
        this.simpleNotificationEventHandler = simpleNotificationEventHandler;
    }

    /**
     * The whole batch is deserialized before handle runs, so a message that fails to parse throws
     * before any event in the batch is applied. With no messages, handle gets an empty array and
     * calls no handler.
     */
    public void process(String... messages) throws Exception {
        ServerEvent[] serverEvents = new ServerEvent[messages.length];
        for (int i = 0; i < messages.length; i++) {
            serverEvents[i] = JsonFactory.deserialize(messages[i], ServerEvent.class);
        }
        handle(serverEvents);
    }

    private void handle(ServerEvent... serverEvents) throws Exception {
        List<ReplyEvent> replyEvents = new ArrayList<>();
        List<SubscribeThreadEvent> subscribeThreadEvents = new ArrayList<>();
        List<NotificationEvent> notificationEvents = new ArrayList<>();
        List<ThreadUpdateEvent> threadUpdateEvents = new ArrayList<>();
        List<ThreadVotesMappingSyncEvent> votesMappingSyncEvents = new ArrayList<>();
        List<ReplyMappingSyncEvent> replyMappingSyncEvents = new ArrayList<>();
        List<MuteMappingSyncEvent> muteMappingSyncEvents = new ArrayList<>();
        List<PollResponseMappingSyncEvent> pollResponseMappingSyncEvents = new ArrayList<>();
        List<SyncThreadsFromServerEvent> syncThreadsFromServerEvents = new ArrayList<>();
        List<FeedOrderConstantsUpdateEvent> feedOrderConstantsUpdateEvents = new ArrayList<>();
        List<DeleteThreadEvent> deleteThreadEvents = new ArrayList<>();
        List<SimpleNotificationEvent> simpleNotificationEvents = new ArrayList<>();
        // Events are only grouped here; nothing is stored until every envelope in the batch has
        // been read and its payload deserialized.
        for (int i = 0; i < serverEvents.length; i++) {
            ServerEvent serverEvent = serverEvents[i];
            String event = serverEvent.getEvent();
            // Java's switch on a String throws NullPointerException when getEvent returns null.
            // Names are matched exactly and are case-sensitive.
            switch (event) {
                case "reply":
                    replyEvents.add(JsonFactory.deserialize(serverEvent.getSerializedEvent(), ReplyEvent.class));
                    break;

                case "subscribe":
                    subscribeThreadEvents.add(JsonFactory.deserialize(serverEvent.getSerializedEvent(), SubscribeThreadEvent.class));
                    break;

                case "notification":
                    notificationEvents.add(JsonFactory.deserialize(serverEvent.getSerializedEvent(), NotificationEvent.class));
                    break;

                case "simpleNotification":
                    simpleNotificationEvents.add(JsonFactory.deserialize(serverEvent.getSerializedEvent(), SimpleNotificationEvent.class));
                    break;

                case "threadUpdate":
                    threadUpdateEvents.add(JsonFactory.deserialize(serverEvent.getSerializedEvent(), ThreadUpdateEvent.class));
                    break;

                case "threadVotesMappingSync":
                    votesMappingSyncEvents.add(JsonFactory.deserialize(serverEvent.getSerializedEvent(), ThreadVotesMappingSyncEvent.class));
                    break;

                case "replyMappingSync":
                    replyMappingSyncEvents.add(JsonFactory.deserialize(serverEvent.getSerializedEvent(), ReplyMappingSyncEvent.class));
                    break;

                case "pollResponseMappingSync":
                    pollResponseMappingSyncEvents.add(JsonFactory.deserialize(serverEvent.getSerializedEvent(), PollResponseMappingSyncEvent.class));
                    break;

                case "muteMappingSync":
                    muteMappingSyncEvents.add(JsonFactory.deserialize(serverEvent.getSerializedEvent(), MuteMappingSyncEvent.class));
                    break;

                case "deleteThread":
                    deleteThreadEvents.add(JsonFactory.deserialize(serverEvent.getSerializedEvent(), DeleteThreadEvent.class));
                    break;

                case "feedOrderConstantsUpdate":
                    feedOrderConstantsUpdateEvents.add(JsonFactory.deserialize(serverEvent.getSerializedEvent(), FeedOrderConstantsUpdateEvent.class));
                    break;

                // The wire name "syncEventFromServer" maps to SyncThreadsFromServerEvent; it is
                // the only case whose string does not follow the class name.
                case "syncEventFromServer":
                    syncThreadsFromServerEvents.add(JsonFactory.deserialize(serverEvent.getSerializedEvent(), SyncThreadsFromServerEvent.class));
                    break;

                // An unknown name is logged and skipped without throwing, so the other events in
                // the batch are still handled.
                default:
                    LOG.error("Unknown event: " + serverEvent.getEvent());
            }
        }

        // Handlers run in this fixed order, whatever the arrival order: reply, subscribe,
        // notification, thread update, votes, reply mapping, mute, poll response, sync, feed
        // order, delete, simple notification. Within one type, events keep their arrival order.
        // For example, a batch of [deleteThread, reply] still stores the reply before the delete
        // handler runs. If a handler throws, none of the later handlers are called.
        if (replyEvents.size() > 0) {
            replyEventHandler.handle(replyEvents.toArray(new ReplyEvent[0]));
        }
        if (subscribeThreadEvents.size() > 0) {
            subscribeThreadEventHandler.handle(subscribeThreadEvents.toArray(new SubscribeThreadEvent[0]));
        }
        if (notificationEvents.size() > 0) {
            notificationEventHandler.handle(notificationEvents.toArray(new NotificationEvent[0]));
        }
        if (threadUpdateEvents.size() > 0) {
            threadUpdateEventHandler.handle(threadUpdateEvents.toArray(new ThreadUpdateEvent[0]));
        }
        if (votesMappingSyncEvents.size() > 0) {
            threadVotesMappingSyncEventHandler.handle(votesMappingSyncEvents.toArray(new ThreadVotesMappingSyncEvent[0]));
        }
        if (replyMappingSyncEvents.size() > 0) {
            replyMappingSyncEventHandler.handle(replyMappingSyncEvents.toArray(new ReplyMappingSyncEvent[0]));
        }
        if (muteMappingSyncEvents.size() > 0) {
            muteMappingSyncEventHandler.handle(muteMappingSyncEvents.toArray(new MuteMappingSyncEvent[0]));
        }
        if (pollResponseMappingSyncEvents.size() > 0) {
            pollResponseMappingSyncEventHandler.handle(pollResponseMappingSyncEvents.toArray(new PollResponseMappingSyncEvent[0]));
        }
        // Sync events run after the direct subscribe, notification and thread-update events of the
        // same batch, so their nested payloads are applied last.
        if (syncThreadsFromServerEvents.size() > 0) {
            syncThreadsFromServerEventHandler.handle(syncThreadsFromServerEvents.toArray(new SyncThreadsFromServerEvent[0]));
        }
        if (feedOrderConstantsUpdateEvents.size() > 0) {
            feedOrderConstantsUpdateEventHandler.handle(feedOrderConstantsUpdateEvents.toArray(new FeedOrderConstantsUpdateEvent[0]));
        }
        if (deleteThreadEvents.size() > 0) {
            deleteThreadEventHandler.handle(deleteThreadEvents.toArray(new DeleteThreadEvent[0]));
        }
        if (simpleNotificationEvents.size() > 0) {
            simpleNotificationEventHandler.handle(simpleNotificationEvents.toArray(new SimpleNotificationEvent[0]));
        }
    }
}
