/*
 * Clears the user's vote on one thread, named by threadId.
 */
package com.dc.donut.model;

public class RemoveThreadVoteEvent {
    private String threadId;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }
}
