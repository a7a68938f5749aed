/*
 * Storage contract for poll responses: batch add, plus single lookup by thread id.
 */
package com.dc.donut.client.inmessage.db;

public interface PollResponseManager {

    void add(PollResponseDao... responses);

    PollResponseDao get(String threadId);
}
