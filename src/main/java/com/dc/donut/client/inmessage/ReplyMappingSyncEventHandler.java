/*
 * Flattens each reply mapping sync event into reply mapping records through DataTransformer and
 * stores them all with one add call, passing an empty array when nothing was collected.
 */
package com.dc.donut.client.inmessage;

import com.dc.donut.client.inmessage.db.ReplyMappingDao;
import com.dc.donut.client.inmessage.db.ReplyMappingManager;
import com.dc.donut.model.ReplyMappingSyncEvent;

import java.util.ArrayList;
import java.util.List;

public class ReplyMappingSyncEventHandler implements IServerEventHandler<ReplyMappingSyncEvent> {

    private final ReplyMappingManager replyMappingManager;

    public ReplyMappingSyncEventHandler(ReplyMappingManager replyMappingManager) {
        this.replyMappingManager = replyMappingManager;
    }

    @Override
    public void handle(ReplyMappingSyncEvent... events) throws Exception {
        List<ReplyMappingDao> mappingDaos = new ArrayList<>();
        for (ReplyMappingSyncEvent event : events) {
            mappingDaos.addAll(DataTransformer.transform(event));
        }
        replyMappingManager.add(mappingDaos.toArray(new ReplyMappingDao[mappingDaos.size()]));
    }
}
