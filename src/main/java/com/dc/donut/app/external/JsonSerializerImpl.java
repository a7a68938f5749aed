/*
 * Implements JsonSerializer with one Gson instance shared by every call, plus one adapter that
 * writes Dates as plain numbers.
 */
package com.dc.donut.app.external;

import com.dc.donut.client.external.serialization.JsonSerializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

/**
 * Gson-backed serializer. Fields are read and written directly, so final collections without
 * setters round-trip too. A Date is written as its epoch milliseconds, a number, so stored dates
 * (OUT_MESSAGE.CREATED_ON) order by time.
 */
public class JsonSerializerImpl implements JsonSerializer {

    /**
     * nullSafe wraps the adapter, so a null Date is written as JSON null and read back as null
     * without reaching write or read.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                @Override
                public void write(JsonWriter out, Date value) throws IOException {
                    // Example: new Date(1500) is written as the number 1500.
                    out.value(value.getTime());
                }

                @Override
                public Date read(JsonReader in) throws IOException {
                    // Reads the number back, so 1500 becomes new Date(1500) again.
                    return new Date(in.nextLong());
                }
            }.nullSafe())
            .create();

    @Override
    public String serialize(Object object) {
        return gson.toJson(object);
    }

    @Override
    public <T> T deserialize(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }
}
