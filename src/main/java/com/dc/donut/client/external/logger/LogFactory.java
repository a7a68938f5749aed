/*
 * Holds one process-wide LogProvider in a static field and hands each class a Log from it.
 */
package com.dc.donut.client.external.logger;

/**
 * Static entry point for logging; setLogProvider must be called before the first getLog.
 */
public class LogFactory {
    private static LogProvider logProvider;

    public static void setLogProvider(LogProvider logProvider) {
        LogFactory.logProvider = logProvider;
    }

    public static Log getLog(Class<?> clazz) {
        // Throws NullPointerException if no provider was set.
        return logProvider.getLog(clazz);
    }
}
