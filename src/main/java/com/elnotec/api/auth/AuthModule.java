package com.elnotec.api.auth;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

/*
    Applies the authentication module to an outbound request.

    When building an API specification, provide the appropriate AuthModule
    for your authentication resource.
 */
public abstract class AuthModule {
    /**
     * authCreds may be null. The shown modules then leave the request unchanged, and they add
     * headers rather than replace them.
     */
    public abstract void authorizeRequest(HttpUriRequest httpUriRequest,
                                          AuthCredentials authCreds);
}
