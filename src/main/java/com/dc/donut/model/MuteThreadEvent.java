/*
 * Mutes one thread, named by threadId; UnmuteThreadEvent undoes it.
 */
package com.dc.donut.model;

public class MuteThreadEvent {
    private String threadId;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }
}
