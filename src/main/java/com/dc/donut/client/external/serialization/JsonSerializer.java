/*
 * Turns objects into JSON text and turns JSON back into an instance of a given class.
 */
package com.dc.donut.client.external.serialization;

/**
 * JSON library behind JsonFactory, supplied by the platform layer.
 */
public interface JsonSerializer {
    String serialize(Object object);

    <T> T deserialize(String json, Class<T> clazz);
}
