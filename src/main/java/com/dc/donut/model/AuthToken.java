/*
 * Identifies the sender to the server by userId, authProvider and accessToken. Out messages store
 * one, and DataTransformer copies it into the ClientEvent that is sent.
 */
package com.dc.donut.model;

public class AuthToken {
    private String userId;
    private AuthProvider authProvider;
    private String accessToken;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public AuthProvider getAuthProvider() {
        return authProvider;
    }

    public void setAuthProvider(AuthProvider authProvider) {
        this.authProvider = authProvider;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
