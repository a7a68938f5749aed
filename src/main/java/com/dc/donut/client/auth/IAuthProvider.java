/*
 * Read-only view of the current user; implementations decide where the name, email and token come
 * from.
 */
package com.dc.donut.client.auth;

import com.dc.donut.model.AuthToken;

/**
 * The signed-in user: display name, email and the token that identifies the user to the server.
 */
public interface IAuthProvider {
    String getUserName();

    String getEmailId();

    AuthToken getAuthToken();
}
