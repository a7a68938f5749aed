/*
 * Lists four auth providers; the constants are lowercase, so their name() strings are lowercase
 * too.
 */
package com.dc.donut.model;

public enum AuthProvider {
    facebook, google, twitter,donut
}
