/*
 * Flattens each poll response mapping sync event into poll response records through
 * DataTransformer and stores them all with a single add call, even when the collected list is
 * empty.
 */
package com.dc.donut.client.inmessage;

import com.dc.donut.client.inmessage.db.PollResponseDao;
import com.dc.donut.client.inmessage.db.PollResponseManager;
import com.dc.donut.model.PollResponseMappingSyncEvent;

import java.util.ArrayList;
import java.util.List;

public class PollResponseMappingSyncEventHandler implements IServerEventHandler<PollResponseMappingSyncEvent> {

    private final PollResponseManager pollResponseManager;

    public PollResponseMappingSyncEventHandler(PollResponseManager pollResponseManager) {
        this.pollResponseManager = pollResponseManager;
    }

    @Override
    public void handle(PollResponseMappingSyncEvent... events) throws Exception {
        List<PollResponseDao> daos = new ArrayList<>();
        for (PollResponseMappingSyncEvent event : events) {
            daos.addAll(DataTransformer.transform(event));
        }
        pollResponseManager.add(daos.toArray(new PollResponseDao[daos.size()]));
    }
}
