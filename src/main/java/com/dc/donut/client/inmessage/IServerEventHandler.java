/*
 * Varargs takes one event or a whole batch; failures reach the caller.
 */
package com.dc.donut.client.inmessage;

/**
 * Handles one batch of server events of a single type.
 */
public interface IServerEventHandler<T> {
    void handle(T... events) throws Exception;
}
