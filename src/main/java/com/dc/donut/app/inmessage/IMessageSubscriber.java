package com.dc.donut.app.inmessage;

/**
 * Service class to listen to Server messages
 */
public interface IMessageSubscriber {
    /**
     * Start subscribing
     */
    public void start();

    /**
     * Stop subscribing
     */
    public void shutdown();
}
