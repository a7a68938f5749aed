/*
 * Storage contract for replies: batch add, delete every reply of the given threads or one reply by
 * thread id and reply id, and mark one reply sent.
 */
package com.dc.donut.client.inmessage.db;

public interface ThreadReplyManager {

    void add(ThreadReplyDao... replies);

    void delete(String... threadIds);

    void delete(String threadId, String replyId);

    void markSent(String threadId, String replyId);
}
