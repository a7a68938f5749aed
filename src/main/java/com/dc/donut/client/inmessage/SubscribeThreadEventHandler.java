/*
 * Stores the threads carried by subscribe events, tagging each one with a type: location,
 * favorite, owner or relevant. When an event asks for it, the existing location entries for its
 * batch id are dropped first. The replies of dropped threads are deleted too, except for threads
 * also stored as owner, favorite or relevant. Each event is handled fully before the next one, and
 * the delete always runs before the add.
 */
package com.dc.donut.client.inmessage;

import com.dc.donut.client.inmessage.db.SendStatus;
import com.dc.donut.client.inmessage.db.SubscribedThreadManager;
import com.dc.donut.client.inmessage.db.ThreadDao;
import com.dc.donut.client.inmessage.db.ThreadReplyManager;
import com.dc.donut.model.ChatThread;
import com.dc.donut.model.SubscribeThreadEvent;

import java.util.ArrayList;
import java.util.List;

public class SubscribeThreadEventHandler implements IServerEventHandler<SubscribeThreadEvent> {
    private final SubscribedThreadManager threadManager;
    private final ThreadReplyManager replyManager;

    public SubscribeThreadEventHandler(SubscribedThreadManager threadManager, ThreadReplyManager replyManager) {
        this.threadManager = threadManager;
        this.replyManager = replyManager;
    }

    @Override
    public void handle(SubscribeThreadEvent... events) throws Exception {
        for (SubscribeThreadEvent event : events) {
            List<ThreadDao> newThreads = transform(event);
            // Removal runs before the add below, so the location threads carried by this same
            // event are not dropped by deleteType.
            if (event.isRemoveExistingLocationThreads()) {
                // The id list is read before deleteType runs; afterwards it would no longer list
                // the dropped entries.
                List<String> locationThreads = threadManager.getAll("location", event.getBatchId());
                //drop the existing location threads
                threadManager.deleteType("location", locationThreads.toArray(new String[locationThreads.size()]));

                //remove threads which are either owned/relevant/favorite from location delete list to avoid deleting them permanently
                locationThreads.removeAll(threadManager.getAll("owner"));
                // For example, location threads [A, B] where B is also a favorite leaves [A], so
                // only A's replies are deleted and B keeps its replies.
                locationThreads.removeAll(threadManager.getAll("favorite"));
                locationThreads.removeAll(threadManager.getAll("relevant"));

                //remove replies of threads which were purged from location threads
                replyManager.delete(locationThreads.toArray(new String[locationThreads.size()]));
            }
            threadManager.add(newThreads.toArray(new ThreadDao[newThreads.size()]));
        }
    }

    /**
     * A thread that appears in more than one list becomes one record per list, each tagged with
     * that list's type. Every record carries the event's batch id and is marked as received.
     */
    private List<ThreadDao> transform(SubscribeThreadEvent event) {
        List<ThreadDao> threads = new ArrayList<>();
        for (ChatThread thread : event.getLocationThreads()) {
            threads.add(DataTransformer.transform(thread, "location", event.getBatchId(), SendStatus.received));
        }
        for (ChatThread thread : event.getFavoriteThreads()) {
            threads.add(DataTransformer.transform(thread, "favorite", event.getBatchId(), SendStatus.received));
        }
        for (ChatThread thread : event.getMyThreads()) {
            threads.add(DataTransformer.transform(thread, "owner", event.getBatchId(), SendStatus.received));
        }
        for (ChatThread thread : event.getRelevantThreads()) {
            threads.add(DataTransformer.transform(thread, "relevant", event.getBatchId(), SendStatus.received));
        }
        return threads;
    }
}
