/*
 * Plain data for one location fix, a value the app can store and send; DataTransformer copies it
 * from a thread's start onto the stored thread.
 */
package com.dc.donut.model;

/**
 * A device fix in the app's own form. timestamp is in milliseconds since the epoch, accuracy in
 * meters; address stays null until a geocoder lookup fills it.
 */
public class Location {
    private String id;
    /**
     * Primitive coordinates read 0 until set, so an unset fix reads as 0,0.
     */
    private double latitude;
    private double longitude;
    private float accuracy;
    private float speed;
    /**
     * The name of the source that produced the fix, kept as a String.
     */
    private String provider;
    /**
     * The test support stamps it with System.currentTimeMillis() so that the fix counts as recent.
     */
    private long timestamp;
    private String address;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
