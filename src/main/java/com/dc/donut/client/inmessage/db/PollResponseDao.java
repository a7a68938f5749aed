/*
 * Pairs a thread id with the poll option that was voted for, and has column-name constants for
 * both fields. The create factory fills both fields in one call.
 */
package com.dc.donut.client.inmessage.db;

public class PollResponseDao {

    public static final String THREAD_ID = "THREAD_ID";
    public static final String VOTED_OPTION = "VOTED_OPTION";

    private String threadId;
    private String votedOption;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getVotedOption() {
        return votedOption;
    }

    public void setVotedOption(String votedOption) {
        this.votedOption = votedOption;
    }

    /**
     * Neither argument is checked, so nulls are stored as given.
     */
    public static PollResponseDao create(String threadId, String votedOption) {
        PollResponseDao pollResponseDao = new PollResponseDao();
        pollResponseDao.setThreadId(threadId);
        pollResponseDao.setVotedOption(votedOption);

        return pollResponseDao;
    }
}
