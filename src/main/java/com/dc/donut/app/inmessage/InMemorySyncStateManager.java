/*
 * Tracks, in memory, the parts of location-only thread sync batches and notifies content observers
 * when a batch is complete. Each event either adds its part number to the current batch or, if its
 * batch id differs, replaces the state with a new batch. When the number of distinct parts
 * received equals the batch total, a change is published on the per-batch URI from createUri.
 */
package com.dc.donut.app.inmessage;

import android.content.Context;
import android.net.Uri;

import com.dc.donut.client.inmessage.SyncStateManager;
import com.dc.donut.model.SyncThreadsFromServerEvent;

public class InMemorySyncStateManager implements SyncStateManager {
    public static final Uri URI = Uri.parse(
            "content://com.dc.donut/sync/");
    private final Context context;

    public InMemorySyncStateManager(Context context) {
        this.context = context;
    }

    @Override
    public void syncEventReceived(SyncThreadsFromServerEvent event) {
        syncEventReceived(context, event);
    }

    /**
     * Only one batch is held at a time; an event from another batch discards the parts of the
     * previous one.
     */
    private SyncState currentSyncState;

    private void syncEventReceived(Context context, SyncThreadsFromServerEvent event) {
        //only handle location update events
        if (event.isJustLocationUpdate()) {
            if (currentSyncState == null) {
                currentSyncState = new SyncState();
            }

            //add the current part number to the set of received parts
            if (event.getBatchId().equals(currentSyncState.getBatchId())) {
                currentSyncState.getReceivedParts().add(event.getCurrentPart());
            } else {
                currentSyncState = new SyncState();
                currentSyncState.setBatchId(event.getBatchId());
                currentSyncState.setTotalParts(event.getTotalParts());
                currentSyncState.getReceivedParts().add(event.getCurrentPart());
            }

            // A repeated part number doesn't grow the set, but a repeat arriving after completion
            // still finds the size equal and notifies again.
            if (currentSyncState.getReceivedParts().size() == currentSyncState.getTotalParts()) {
                context.getContentResolver().notifyChange(InMemorySyncStateManager.createUri(currentSyncState.getBatchId()), null);
            }
        }
    }

    public static Uri createUri(String batchId) {
        return Uri.parse(URI.toString() + batchId);
    }
}
