/*
 * Storage contract for opened-thread records, keyed by thread id. ThreadUpdateEventHandler writes
 * batches of them through update.
 */
package com.dc.donut.client.inmessage.db;

public interface OpenedThreadManager {

    void add(OpenedThreadDao... threads);

    void update(OpenedThreadDao... threads);

    OpenedThreadDao get(String threadId);

    void delete(String openedThreadId);
}
