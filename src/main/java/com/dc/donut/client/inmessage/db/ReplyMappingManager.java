package com.dc.donut.client.inmessage.db;

public interface ReplyMappingManager {

    void add(ReplyMappingDao... replyMappings);

    /**
     * Mappings are read back by thread id.
     */
    ReplyMappingDao get(String threadId);
}
