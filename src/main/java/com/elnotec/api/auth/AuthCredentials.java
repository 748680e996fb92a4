/*
 * Holds the username and secret that auth modules turn into request headers.
 */
package com.elnotec.api.auth;

public class AuthCredentials {
    public String username;
    public String secret;

    public AuthCredentials(String username, String secret) {
        this.username = username;
        this.secret = secret;
    }
}
