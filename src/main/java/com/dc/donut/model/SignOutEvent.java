/*
 * Signs out the user named by userId, its only field.
 */
package com.dc.donut.model;

public class SignOutEvent {
    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
