/*
 * Adds outgoing message records and deletes one by its event unique id.
 */
package com.dc.donut.client.outmessage.db;

public interface OutMessageManager {
    public void add(OutMessageDao obj);
    public void delete(String eventUniqueId);
}
