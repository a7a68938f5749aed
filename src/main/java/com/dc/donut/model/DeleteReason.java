/*
 * Holds four delete reasons as display strings; compare them with equals, and only the last one is
 * lowercase.
 */
package com.dc.donut.model;

public class DeleteReason {
    public final static String copyright = "Copyright Claims";
    public final static String inappropriate = "Inappropriate Content";
    public final static String illegible = "Illegible Writing";
    public final static String uninteresting = "uninteresting content";
}
