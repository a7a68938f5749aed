/*
 * Storage row pairing a thread id with a long start point, with one column-name constant for each
 * field.
 */
package com.dc.donut.client.inmessage.db;

/**
 * The timetoken from which the next history poll of a channel starts.
 */
public class ThreadPollHistoryDao {

    public static final String THREAD_ID = "THREAD_ID";
    public static final String START_TIMESTAMP = "START_TIMESTAMP";

    private String threadId;
    /**
     * A primitive long, so it reads 0 until it is set.
     */
    private long startTimestamp;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }
}
