/*
 * Pairs a thread id with a vote status string. ThreadVotesMappingSyncEventHandler gets these
 * records from DataTransformer and stores them through ThreadVoteStatusManager.
 */
package com.dc.donut.client.inmessage.db;

public class ThreadVoteStatusDao {

    public static final String THREAD_ID = "THREAD_ID";
    public static final String VOTE_STATUS = "VOTE_STATUS";

    private String threadId;
    private String voteStatus;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getVoteStatus() {
        return voteStatus;
    }

    public void setVoteStatus(String voteStatus) {
        this.voteStatus = voteStatus;
    }
}
