/*
 * Logging sink: info messages, and errors with or without a cause.
 */
package com.dc.donut.client.external.logger;

public interface Log {
    void info(String message);

    void error(String message);

    void error(String message, Throwable throwable);
}
