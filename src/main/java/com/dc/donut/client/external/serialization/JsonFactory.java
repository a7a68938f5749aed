/*
 * Holds one process-wide JsonSerializer in a static field and forwards every serialize and
 * deserialize call to it, so these calls throw NullPointerException until setSerializer runs.
 */
package com.dc.donut.client.external.serialization;

/**
 * Static entry point for JSON; setSerializer must be called before first use.
 */
public class JsonFactory {
    private static JsonSerializer serializer;

    public static void setSerializer(JsonSerializer serializer) {
        JsonFactory.serializer = serializer;
    }

    public static String serialize(Object object) {
        return serializer.serialize(object);
    }

    public static <T> T deserialize(String json, Class<T> clazz) {
        return serializer.deserialize(json, clazz);
    }
}
