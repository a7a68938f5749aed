/*
 * Turns incoming thread update events into stored thread records marked as received, and flags
 * already-stored threads whose poll result or reply count changed. All events' threads are
 * transformed first. Each new record is then compared with the stored copy from the
 * subscribed-thread manager, and an opened-thread record with shouldBold true is queued for each
 * change. The opened-thread records are written before the thread records. The comparison has to
 * run before threadManager.update, because after that call the stored copy would hold the new
 * values.
 */
package com.dc.donut.client.inmessage;

import com.dc.donut.client.inmessage.db.OpenedThreadDao;
import com.dc.donut.client.inmessage.db.OpenedThreadManager;
import com.dc.donut.client.inmessage.db.SendStatus;
import com.dc.donut.client.inmessage.db.SubscribedThreadManager;
import com.dc.donut.client.inmessage.db.ThreadDao;
import com.dc.donut.model.ChatThread;
import com.dc.donut.model.ThreadUpdateEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadUpdateEventHandler implements IServerEventHandler<ThreadUpdateEvent> {

    private final SubscribedThreadManager threadManager;
    private final OpenedThreadManager openedThreadManager;

    public ThreadUpdateEventHandler(SubscribedThreadManager threadManager, OpenedThreadManager openedThreadManager) {
        this.threadManager = threadManager;
        this.openedThreadManager = openedThreadManager;
    }

    @Override
    public void handle(ThreadUpdateEvent... events) throws Exception {
        List<ThreadDao> daos = new ArrayList<ThreadDao>();
        for (ThreadUpdateEvent event : events)
            for (ChatThread thread : event.getThreads())
                daos.add(DataTransformer.transform(thread, SendStatus.received));

        List<OpenedThreadDao> openedThreadDaos = new ArrayList<OpenedThreadDao>();
        for (ThreadDao newDao : daos) {
            String threadId = newDao.getThreadId();
            ThreadDao existingDao = threadManager.get(threadId);
            // A thread that isn't stored yet gets no opened-thread record; it is only passed to
            // the thread update call below.
            if (existingDao != null) {
                Map<String, Integer> currentPollResult = existingDao.getPollResult();
                // A missing stored poll result counts as an empty map, so the equals call can't
                // throw. If the incoming result is null, empty.equals(null) is false, so the
                // thread counts as changed.
                if (currentPollResult == null) currentPollResult = new HashMap<String, Integer>();

                // Unchanged poll result and reply count: nothing new to highlight
                if (currentPollResult.equals(newDao.getPollResult()) && newDao.getReplyCount() == existingDao.getReplyCount())
                    continue;

                // Example: both poll maps are equal, the stored reply count is 3 and the incoming
                // count is 4. The thread is flagged, with openedOn set to now.
                openedThreadDaos.add(OpenedThreadDao.create(threadId, true));
            }
        }
        // When no stored thread changed, this receives an empty array.
        openedThreadManager.update(openedThreadDaos.toArray(new OpenedThreadDao[openedThreadDaos.size()]));
        threadManager.update(daos.toArray(new ThreadDao[daos.size()]));
    }
}
