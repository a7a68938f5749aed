/*
 * Holds one process-wide Pubnub client, configured once in a static block with an auth key and
 * reconnect and retry settings. The first `getInstance` call also sets its UUID from a device
 * identifier. The other helpers supply the master channel name and convert milliseconds into
 * Pubnub time.
 */
package com.dc.donut.app.external;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;
import com.dc.donut.app.utils.IOUtils;
import com.pubnub.api.Pubnub;

public class PubnubClient {

    private static final String subscribe_key = "YOUR_PUBNUB_SUBSCRIBE_KEY";
    private static final String publish_key = "YOUR_PUBNUB_PUBLISH_KEY";

    private static final String masterChannel = "master-channel";

    private static final String clientAuthKey = "client";

    private static final Pubnub pubnub = new Pubnub(publish_key, subscribe_key, true);

    private static boolean initialized = false;

    static {
        pubnub.setAuthKey(clientAuthKey);
        pubnub.setResumeOnReconnect(true);
        pubnub.setMaxRetries(10000);
        pubnub.setRetryInterval(5000);
    }

    public static Pubnub getInstance(Context context) {
        // The UUID is set only on the first call; every later call returns the same client
        // unchanged.
        if (!initialized) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String deviceId = telephonyManager.getDeviceId();
                if (deviceId == null) {
                    // When the telephony device id is null, an encoded build serial is used
                    // instead.
                    deviceId = IOUtils.encode(Build.SERIAL);
                }
                if (deviceId != null) {
                    pubnub.setUUID(deviceId);
                }
            } catch (Exception e) {
                // Even after an exception, `initialized` is still set below, so identification is
                // not tried again and the client keeps whatever UUID it already had.
                Crashlytics.logException(e);
            }
            initialized = true;
        }
        return pubnub;
    }

    public static String getMasterchannel() {
        return masterChannel;
    }

    /**
     * Convert millis to pubnub time.
     *
     * @param timeMillis time in millis.
     * @return pubnub time.
     */
    public static long transformToPubnubTime(long timeMillis) {
        // Multiplies by 10,000, so 1 ms becomes 10,000 units; for example, 1,500 ms becomes
        // 15,000,000.
        return timeMillis * 10000;
    }
}
