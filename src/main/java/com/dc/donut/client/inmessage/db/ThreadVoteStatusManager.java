/*
 * Storage contract for vote statuses: batch add, plus lookup and delete by thread id.
 */
package com.dc.donut.client.inmessage.db;

public interface ThreadVoteStatusManager {

    void add(ThreadVoteStatusDao... threadVoteStatusDaos);

    ThreadVoteStatusDao get(String threadId);

    void delete(String threadId);
}
