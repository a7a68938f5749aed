/*
 * Keeps one process-wide FeedOrderConstants. It is loaded lazily from a JSON string in shared
 * preferences, or from DefaultFeedOrderConstants when none is stored, and a default is cached but
 * not written back. Both methods lock the class, so a reader never sees the cache halfway through
 * being replaced.
 */
package com.dc.donut.app.data.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.client.external.serialization.JsonFactory;
import com.dc.donut.model.DefaultFeedOrderConstants;
import com.dc.donut.model.FeedOrderConstants;

public class FeedOrderConstantsManager {

    private static final String KEY_STRING = "FeedOrderConstants";

    private static FeedOrderConstants constants;

    public synchronized static FeedOrderConstants getConstants(Context context) {
        if (constants == null) {
            SharedPreferences mPrefs = GlobalInitializer.getPreferences(context);
            String val = mPrefs.getString(KEY_STRING, null);
            if (val != null) {
                constants = JsonFactory.deserialize(val, FeedOrderConstants.class);
            } else {
                constants = new DefaultFeedOrderConstants();
            }
        }

        return constants;
    }

    public synchronized static void updateConstants(Context context, FeedOrderConstants constants) {
        SharedPreferences mPrefs = GlobalInitializer.getPreferences(context);
        // commit writes synchronously, and the cached value is replaced only after it, so later
        // getConstants calls return the new object without reading preferences.
        mPrefs.edit()
        .putString(KEY_STRING, JsonFactory.serialize(constants))
        .commit();
        FeedOrderConstantsManager.constants = constants;
    }
}
