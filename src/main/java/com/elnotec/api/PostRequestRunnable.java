/*
 * Builds a POST that sends the args as a UTF-8 form body, name=value pairs joined by & and
 * percent-encoded. The target URI comes from the inherited getRequestURI.
 */
package com.elnotec.api;

import android.util.Log;

import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.elnotec.api.auth.AuthCredentials;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PostRequestRunnable extends RequestRunnable {
    private static final String TAG = "PostRequestRunnable";

    protected HashMap<String, String> args;

    public PostRequestRunnable(
	    long requestID,
	    ApiSpec apiSpec,
	    String requestPath,
	    HashMap<String, String> args,
	    HttpClient httpClient,
	    AuthCredentials authCreds,
	    ApiProgressHandler progressHandler) {
	super(requestID, apiSpec, requestPath, httpClient, authCreds, progressHandler);

	this.args = args;
    }

    @Override
    protected HttpUriRequest getHttpUriRequest() {
	HttpPost post = new HttpPost(getRequestURI());
	try {
	    ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
	    // With null args the list stays empty, and the post still gets an empty form body.
	    if (args != null) {
		for (Map.Entry<String, String> arg : args.entrySet()) {
		    // The pair order follows HashMap iteration, so field order in the body is not fixed.
		    postParams.add(new BasicNameValuePair(arg.getKey(), arg.getValue()));
		}
	    }

	    // The charset is used both to encode the values and in the entity's Content-Type.
	    UrlEncodedFormEntity postEntity =
		    new UrlEncodedFormEntity(postParams, "UTF-8");
	    post.setEntity(postEntity);
	}
	catch (Exception e) {
	    // If creating the entity throws, the error is logged and the post is returned with no
	    // body.
	    Log.e(TAG, "getHttpUriRequest", e);
	}
	return post;
    }

}
