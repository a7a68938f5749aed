/*
 * Storage contract that keeps one start timestamp, as a long, per thread id, with add, lookup and
 * delete.
 */
package com.dc.donut.client.inmessage.db;

public interface ThreadPollHistoryManager {

    void add(String threadId, long startTimestamp);

    void delete(String threadId);

    long get(String threadId);
}
