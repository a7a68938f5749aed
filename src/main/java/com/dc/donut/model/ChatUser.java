/*
 * Plain data for a chat participant, stored as the author of threads and replies.
 */
package com.dc.donut.model;

/**
 * authProvider holds an AuthProvider constant's name(); with userId it forms the user id uri
 * "authProvider://userId".
 */
public class ChatUser {
    private String userId;
    private String authProvider;
    private String userName;
    private String emailId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAuthProvider() {
        return authProvider;
    }

    public void setAuthProvider(String authProvider) {
        this.authProvider = authProvider;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }
}
