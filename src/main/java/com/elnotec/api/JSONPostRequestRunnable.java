/*
 * Builds a POST whose body is the JSON object serialised as UTF-8 text. The target URI comes from
 * the inherited getRequestURI.
 */
package com.elnotec.api;

import android.util.Log;

import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.entity.StringEntity;

import com.elnotec.api.auth.AuthCredentials;

import org.json.JSONObject;

public class JSONPostRequestRunnable extends RequestRunnable {
    private static final String TAG = "JSONPostRequestRunnable";

    protected JSONObject json;

    public JSONPostRequestRunnable(
	    long requestID,
	    ApiSpec apiSpec,
	    String requestPath,
	    JSONObject json,
	    HttpClient httpClient,
	    AuthCredentials authCreds,
	    ApiProgressHandler progressHandler) {
	super(requestID, apiSpec, requestPath, httpClient, authCreds, progressHandler);

	this.json = json;
    }

    @Override
    protected HttpUriRequest getHttpUriRequest() {
	HttpPost post = new HttpPost(getRequestURI());
	// The header is set by hand because this StringEntity constructor does not set an
	// application/json content type.
	post.setHeader("Content-Type", "application/json; charset=utf-8");
	try {
	    post.setEntity(new StringEntity(json.toString(), "UTF-8"));
	}
	catch (Exception e) {
	    Log.e(TAG, "getHttpUriRequest", e);
	}
	return post;
    }

}
