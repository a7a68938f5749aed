/*
 * Flattens each mute mapping sync event into mute mapping records through DataTransformer and
 * stores the whole batch with one add call.
 */
package com.dc.donut.client.inmessage;

import com.dc.donut.client.inmessage.db.MuteMappingDao;
import com.dc.donut.client.inmessage.db.MuteMappingManager;
import com.dc.donut.model.MuteMappingSyncEvent;

import java.util.ArrayList;
import java.util.List;

public class MuteMappingSyncEventHandler implements IServerEventHandler<MuteMappingSyncEvent> {
    private final MuteMappingManager muteMappingManager;

    public MuteMappingSyncEventHandler(MuteMappingManager muteMappingManager) {
        this.muteMappingManager = muteMappingManager;
    }

    @Override
    public void handle(MuteMappingSyncEvent... events) throws Exception {
        List<MuteMappingDao> mappingDaos = new ArrayList<>();
        for (MuteMappingSyncEvent event : events) {
            mappingDaos.addAll(DataTransformer.transform(event));
        }
        // add is called even when nothing was collected; it then gets an empty array.
        muteMappingManager.add(mappingDaos.toArray(new MuteMappingDao[mappingDaos.size()]));
    }
}
