/*
 * Storage row holding one muted thread id; create builds one from the id.
 */
package com.dc.donut.client.inmessage.db;

/**
 * Marks a thread as muted.
 */
public class MuteMappingDao {

    /**
     * Column name for threadId.
     */
    public static final String THREAD_ID = "THREAD_ID";

    private String threadId;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    /**
     * DataTransformer builds one per id in a MuteMappingSyncEvent.
     */
    public static MuteMappingDao create(String threadId) {
        MuteMappingDao muteMappingDao = new MuteMappingDao();
        muteMappingDao.setThreadId(threadId);
        return muteMappingDao;
    }
}
