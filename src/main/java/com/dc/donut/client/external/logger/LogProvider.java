/*
 * Creates a Log for a given class; LogFactory forwards every request here.
 */
package com.dc.donut.client.external.logger;

/**
 * Logging backend behind LogFactory, supplied by the platform layer.
 */
public interface LogProvider {
    Log getLog(Class<?> clazz);
}
