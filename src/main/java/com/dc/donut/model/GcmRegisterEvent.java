/*
 * Carries the device's GCM registration id in regId.
 */
package com.dc.donut.model;

public class GcmRegisterEvent {
    private String regId;

    public String getRegId() {
        return regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }
}
