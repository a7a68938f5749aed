package com.dc.donut.app.inmessage;

import android.content.Context;
import android.content.SharedPreferences;

import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.client.external.serialization.JsonFactory;
import com.dc.donut.client.inmessage.SyncStateManager;
import com.dc.donut.model.SyncThreadsFromServerEvent;

/**
 * Keeps track of thread sync progress in the preferences
 */
public class StaticSyncStateManager implements SyncStateManager {
    /**
     * Preference keys: the in-progress batch as JSON, and the latest completed sync time.
     */
    private final static String CURRENTSYNCSTATE_STRING = "CURRENTSYNCSTATE_STRING";
    private final static String LASTCOMPLETEDSYNCTIME_STRING = "LASTCOMPLETEDSYNCTIME_STRING";

    private final Context context;

    public StaticSyncStateManager(Context context) {
        this.context = context;
    }

    @Override
    public void syncEventReceived(SyncThreadsFromServerEvent event) {
        StaticSyncStateManager.syncEventReceived(context, event);
    }

    /**
     * Counterpart of InMemorySyncStateManager: location-only events are skipped. Progress is kept
     * in preferences, so it survives restarts.
     */
    private static void syncEventReceived(Context context, SyncThreadsFromServerEvent event) {
        //skip location-only update events
        if (!event.isJustLocationUpdate()) {

            //retrieve the state from preferences
            SharedPreferences preferences = GlobalInitializer.getPreferences(context);
            String prefString = preferences.getString(CURRENTSYNCSTATE_STRING, null);

            SyncState currentSyncState;
            if (prefString != null) {
                currentSyncState = JsonFactory.deserialize(prefString, SyncState.class);
            } else {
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

            //persist the current state
            preferences.edit().putString(CURRENTSYNCSTATE_STRING, JsonFactory.serialize(currentSyncState)).commit();
            //if we've reached the total number of parts, we've completed this sync event

            if (currentSyncState.getReceivedParts().size() == currentSyncState.getTotalParts()) {
                // Complete once the set of distinct parts reaches the batch's total.
                long lastCompletedSyncTime = event.getSyncEventTime();
                // -1 when no sync has completed yet, so the first completion is always stored.
                long currentCompletedSyncTime = getLastCompletedSyncTime(context);
                //just overwrite the last completed sync time if the new one is newer than what we already have saved.
                if (currentCompletedSyncTime < lastCompletedSyncTime) {
                    // Only a newer time overwrites, so an older batch finishing late cannot move
                    // the time back.
                    preferences.edit().putLong(LASTCOMPLETEDSYNCTIME_STRING, lastCompletedSyncTime).commit();
                }
            }

        }
    }

    public static long getLastCompletedSyncTime(Context context) {
        return GlobalInitializer.getPreferences(context).getLong(LASTCOMPLETEDSYNCTIME_STRING, -1);
    }

    /**
     * After this, getLastCompletedSyncTime returns -1 and the next event starts a new batch.
     */
    public static void unsetSyncTime(Context context) {
        GlobalInitializer.getPreferences(context).edit().remove(CURRENTSYNCSTATE_STRING).commit();
        GlobalInitializer.getPreferences(context).edit().remove(LASTCOMPLETEDSYNCTIME_STRING).commit();
    }
}
