/*
 * Sends the credential secret unchanged as a Bearer token in an Authorization header. The username
 * is not used.
 */
package com.elnotec.api.auth;

import android.util.Log;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.message.BasicHeader;

/*
    Unchanged secret is applied as an "Authorization" header with parameter
    "Bearer"
 */
public class OAuthModule extends AuthModule {
    private final static String TAG = "OAuthModule";

    public void authorizeRequest(HttpUriRequest httpUriRequest,
                                 AuthCredentials authCreds) {
        if (authCreds != null) {
            try {
                // For a secret 'tok123' the header value is 'Bearer tok123'. Errors are logged and
                // leave the request without the header.
                BasicHeader authHeader = new BasicHeader("Authorization",
                        String.format("Bearer %s", authCreds.secret));
                httpUriRequest.addHeader(authHeader);
            } catch (Exception e) {
                Log.e(TAG, "authorizeRequest", e);
            }
        }
    }
}
