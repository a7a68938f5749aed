/*
 * Callback told about each sync event after its contents have been applied.
 */
package com.dc.donut.client.inmessage;

import com.dc.donut.model.SyncThreadsFromServerEvent;

public interface SyncStateManager {
    void syncEventReceived(SyncThreadsFromServerEvent syncThreadsFromServerEvent);
}
