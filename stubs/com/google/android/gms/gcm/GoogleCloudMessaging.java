// Stand-in for Google Play services' GoogleCloudMessaging (not served here): no push service can
// be reached, so register hands out a new registration id and messages are whatever is broadcast.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /**
     * A new id on each call.
     */
    public String register(String... senderIds) throws IOException {
        // Sender ids are ignored, even none, for which the real register throws
        // IllegalArgumentException.
        return UUID.randomUUID().toString();
    }

    /**
     * The intent's "message_type" extra, a plain message when it has none.
     */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }
}
