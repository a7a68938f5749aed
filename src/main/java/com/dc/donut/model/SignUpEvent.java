/*
 * Registers a new user, given as a full ChatUser.
 */
package com.dc.donut.model;

public class SignUpEvent {
    private ChatUser user;

    public ChatUser getUser() {
        return user;
    }

    public void setUser(ChatUser user) {
        this.user = user;
    }
}
