/*
 * Carries a list of ChatThread objects, created empty and filled through its getter since it has
 * no setter.
 */
package com.dc.donut.model;

import java.util.ArrayList;
import java.util.List;

public class ThreadUpdateEvent {

    private List<ChatThread> threads = new ArrayList<ChatThread>();

    public ThreadUpdateEvent() {
    }

    public List<ChatThread> getThreads() {
        return threads;
    }


}
