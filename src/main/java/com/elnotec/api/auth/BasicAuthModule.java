/*
 * Adds an HTTP Basic Authorization header built from the credentials' username and secret. The
 * digest-signing subclass also reuses it to send its computed password.
 */
package com.elnotec.api.auth;

import android.util.Base64;
import android.util.Log;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.message.BasicHeader;

/*
    Applies the "Authorization" header with Basic auth parameters
    (username:secret, Base64-encoded).
 */
public class BasicAuthModule extends AuthModule {
    private final static String TAG = "BasicAuthModule";

    public void authorizeRequest(HttpUriRequest httpUriRequest,
                                 AuthCredentials authCreds) {
        // Null credentials leave the request unchanged.
        if (authCreds != null) {
            try {
                String authString = String.format("%s:%s",
                        authCreds.username, authCreds.secret);

                // The pair is encoded to ISO-8859-1 bytes and then to Base64 without line breaks,
                // since a newline would corrupt the header. For example, user 'ab' with secret
                // 'cd' gives 'ab:cd' and the value 'Basic YWI6Y2Q='.
                byte[] authData = authString.getBytes("ISO-8859-1");
                String base64AuthString = Base64.encodeToString(authData, Base64.NO_WRAP);
                BasicHeader authHeader = new BasicHeader("Authorization",
                        String.format("Basic %s", base64AuthString));

                // addHeader appends, so any Authorization header already on the request is kept
                // alongside this one.
                httpUriRequest.addHeader(authHeader);
            } catch (Exception e) {
                Log.e(TAG, "authorizeRequest", e);
            }
        }
    }
}
