/*
 * Storage contract for subscribed threads, which are stored as ThreadDao records.
 * ThreadUpdateEventHandler reads a stored record with get before it overwrites it with update.
 */
package com.dc.donut.client.inmessage.db;

import java.util.List;

public interface SubscribedThreadManager {

    void add(ThreadDao... threads);

    void update(ThreadDao... threads);

    /**
     * Returns thread ids as strings, not records, for one subscription type. The overload below
     * also narrows the result by batch id.
     */
    List<String> getAll(String type);

    List<String> getAll(String type, String batchId);

    ThreadDao get(String threadId);

    /**
     * Takes the subscription type first, then the thread ids to delete for that type.
     */
    void deleteType(String type, String... threadIds);

    void deleteThreads(String... threadIds);

    void updateReplyCount(String threadId, int replyCount);

    void markSent(String threadId);

    void pollResponse(String threadId, String votedOption);

    void favorite(String threadId);

    void unfavorite(String threadId);
}
