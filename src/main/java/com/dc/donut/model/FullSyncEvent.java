/*
 * Has no fields, so an instance carries nothing beyond its type.
 */
package com.dc.donut.model;

public class FullSyncEvent {
}
