/*
 * Storage contract for mute mappings: batch add, plus lookup and delete by post thread id.
 */
package com.dc.donut.client.inmessage.db;

public interface MuteMappingManager {

    void add(MuteMappingDao... muteMappings);

    MuteMappingDao get(String postThreadId);

    void delete(String postThreadId);
}
