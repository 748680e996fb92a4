/*
 * Signs each request by hashing the username, the request path with its query, and the secret with
 * SHA-512. The lowercase hex digest is then passed to the parent Basic module as the password.
 * Because the URI is part of the input, the header differs for each request URI and must be
 * computed after the final URI is set.
 */
package com.elnotec.api.auth;

import android.util.Log;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import java.net.URI;
import java.security.MessageDigest;

public class TeslaStreamingAuthModule extends BasicAuthModule {
    /**
     * Indexed by a nibble value from 0 to 15 to get its lowercase hex digit.
     */
    private static final char[] hexAlphabet = new char[] {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    private static final String TAG = "TeslaStreamingAuthModule";

    @Override
    public void authorizeRequest(HttpUriRequest httpUriRequest, AuthCredentials authCreds) {
        if (authCreds != null) {
            try {
                URI requestUri = httpUriRequest.getURI();
                String requestPath = String.format("%s?%s", requestUri.getPath(), requestUri.getQuery());
                // The three parts are joined with no separators. For example, user 'u', path
                // '/s?x=1' and secret 'k' give 'u/s?x=1k'.
                String authInput = String.format("%s%s%s", authCreds.username, requestPath, authCreds.secret);
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
                byte[] authOutput = messageDigest.digest(authInput.getBytes("US-ASCII"));
                StringBuilder hexEncodedRepresentation = new StringBuilder();

                // Each of the 64 digest bytes becomes two hex digits, high nibble first, giving a
                // 128-character password. Masking before the shift avoids sign extension, so byte
                // 0xA3 yields 'a3'.
                for (byte authOutputByte : authOutput) {
                    hexEncodedRepresentation.append(hexAlphabet[(authOutputByte & 0xf0) >> 4]);
                    hexEncodedRepresentation.append(hexAlphabet[(authOutputByte & 0x0f)]);
                }

                // Only the secret is replaced by the digest; the original username is kept for the
                // Basic encoding.
                AuthCredentials basicCreds = new AuthCredentials(authCreds.username,
                        hexEncodedRepresentation.toString());

                super.authorizeRequest(httpUriRequest, basicCreds);
            } catch (Exception e) {
                Log.e(TAG, "streamValues", e);
            }
        }
    }
}
