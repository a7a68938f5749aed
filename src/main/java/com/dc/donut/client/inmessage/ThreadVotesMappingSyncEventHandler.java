/*
 * Gathers the vote-status records that DataTransformer builds from each vote-mapping sync event
 * and stores them all with one add call on the vote-status manager. The add call runs even when no
 * records were produced, and then it gets an empty array.
 */
package com.dc.donut.client.inmessage;

import com.dc.donut.client.inmessage.db.ThreadVoteStatusDao;
import com.dc.donut.client.inmessage.db.ThreadVoteStatusManager;
import com.dc.donut.model.ThreadVotesMappingSyncEvent;

import java.util.ArrayList;
import java.util.List;

public class ThreadVotesMappingSyncEventHandler implements IServerEventHandler<ThreadVotesMappingSyncEvent> {

    private final ThreadVoteStatusManager voteStatusManager;

    public ThreadVotesMappingSyncEventHandler(ThreadVoteStatusManager voteStatusManager) {
        this.voteStatusManager = voteStatusManager;
    }

    @Override
    public void handle(ThreadVotesMappingSyncEvent... events) throws Exception {
        List<ThreadVoteStatusDao> statusDaos = new ArrayList<ThreadVoteStatusDao>();
        for (ThreadVotesMappingSyncEvent event : events) statusDaos.addAll(DataTransformer.transform(event));
        voteStatusManager.add(statusDaos.toArray(new ThreadVoteStatusDao[statusDaos.size()]));
    }
}
