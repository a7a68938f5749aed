/*
 * Holds three flag reasons as display strings, matched case-sensitively.
 */
package com.dc.donut.model;

public class FlagReason {
    public final static String spam = "Spam";
    public final static String inappropriate = "Inappropriate";
    public final static String uninteresting = "Not interesting";
}
