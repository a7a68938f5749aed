/*
 * One user's vote in a thread's poll: who voted (fromUserId), which option (votedOption) and when.
 * timestamp is a primitive long and reads 0 until it is set.
 */
package com.dc.donut.model;

public class PollResponse {
    private String threadId;
    private String fromUserId;
    private String votedOption;
    private long timestamp;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getVotedOption() {
        return votedOption;
    }

    public void setVotedOption(String votedOption) {
        this.votedOption = votedOption;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
