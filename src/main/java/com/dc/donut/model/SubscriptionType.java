/*
 * Names four subscription kinds as lowercase string constants.
 */
package com.dc.donut.model;

public class SubscriptionType {
    public final static String location = "location";
    public final static String favorite = "favorite";
    public final static String owner = "owner";
    public final static String relevant = "relevant";
}
