/*
 * Delivery state of a thread or reply. ThreadUpdateEventHandler tags every thread that arrives
 * from the server as received.
 */
package com.dc.donut.client.inmessage.db;

public enum SendStatus {
    sending, sent, received
}
