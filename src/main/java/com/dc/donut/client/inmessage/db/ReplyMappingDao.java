/*
 * Storage row holding one id of a thread the user replied to; create builds one from the id.
 */
package com.dc.donut.client.inmessage.db;

/**
 * Marks a thread the user has replied to.
 */
public class ReplyMappingDao {

    public static final String THREAD_ID = "THREAD_ID";

    private String threadId;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    /**
     * DataTransformer builds one per id in a ReplyMappingSyncEvent.
     */
    public static ReplyMappingDao create(String threadId) {
        ReplyMappingDao replyMappingDao = new ReplyMappingDao();
        replyMappingDao.setThreadId(threadId);
        return replyMappingDao;
    }
}
