/*
 * Wraps one ChatThread, null until set, with no other data.
 */
package com.dc.donut.model;

public class NewThreadEvent {
    private ChatThread thread;

    public ChatThread getThread() {
        return thread;
    }

    public void setThread(ChatThread thread) {
        this.thread = thread;
    }


}
