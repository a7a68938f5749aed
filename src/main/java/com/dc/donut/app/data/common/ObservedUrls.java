package com.dc.donut.app.data.common;

import android.net.Uri;

/**
 * Common holder for the observed provider URIs.
 */
public class ObservedUrls {
    //The URI prefix for chat thread head.
    public static final String THREAD_URI_PREFIX = "content://com.dc.donut/chat/threadhead/";

    //All the threads are observed using the same URI.
    public static final Uri ALL_THREADS = Uri.parse("content://com.dc.donut/chat/threads/");
}
