/*
 * Adapts the app's Log interface to android.util.Log, sending info to Log.i and both error forms
 * to Log.e.
 */
package com.dc.donut.app.external;

import com.dc.donut.client.external.logger.Log;
import com.dc.donut.client.external.logger.LogProvider;

/**
 * Logs through android.util.Log, tagged with the class's simple name.
 */
public class LogProviderImpl implements LogProvider {

    @Override
    public Log getLog(Class<?> clazz) {
        // The tag is fixed when getLog is called and is shared by every call on the returned Log.
        final String tag = clazz.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
                android.util.Log.i(tag, message);
            }

            @Override
            public void error(String message) {
                android.util.Log.e(tag, message);
            }

            @Override
            public void error(String message, Throwable throwable) {
                android.util.Log.e(tag, message, throwable);
            }
        };
    }
}
