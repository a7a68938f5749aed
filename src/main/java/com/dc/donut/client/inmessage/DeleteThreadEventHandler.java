/*
 * Deletes a batch of threads with one call per manager: the event ids are gathered into an array,
 * the threads go first, then their replies.
 */
package com.dc.donut.client.inmessage;

import com.dc.donut.client.inmessage.db.SubscribedThreadManager;
import com.dc.donut.client.inmessage.db.ThreadReplyManager;
import com.dc.donut.model.DeleteThreadEvent;

/**
 * Removes the deleted threads, under every subscription type, together with their replies.
 */
public class DeleteThreadEventHandler implements IServerEventHandler<DeleteThreadEvent> {
    private final SubscribedThreadManager threadManager;
    private final ThreadReplyManager replyManager;

    public DeleteThreadEventHandler(SubscribedThreadManager threadManager, ThreadReplyManager replyManager) {
        this.threadManager = threadManager;
        this.replyManager = replyManager;
    }

    @Override
    public void handle(DeleteThreadEvent... events) throws Exception {
        // An empty batch still calls both managers, with an empty array.
        String[] threadIds = new String[events.length];
        for (int i = 0; i < events.length; i++) {
            threadIds[i] = events[i].getThreadId();
        }
        threadManager.deleteThreads(threadIds);
        // If deleteThreads throws, this line never runs and the replies stay.
        replyManager.delete(threadIds);
    }
}
