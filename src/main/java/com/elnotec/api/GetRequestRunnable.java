/*
 * Builds a GET request for the shared client. The URI comes from the ApiSpec's scheme, host and
 * port plus the path it maps requestPath to. The args are encoded into a query string, and the
 * shouldUseDecoded flag can percent-decode the whole URI before the request is made.
 */
package com.elnotec.api;

import android.net.Uri;

import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.elnotec.api.auth.AuthCredentials;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class GetRequestRunnable extends RequestRunnable {

    protected HashMap<String, String> args;
    private boolean shouldUseDecoded;

    public GetRequestRunnable(
	    long requestID,
	    ApiSpec apiSpec,
	    String requestPath,
	    HashMap<String, String> args,
	    HttpClient httpClient,
	    AuthCredentials authCreds,
	    ApiProgressHandler progressHandler) {
	// The short form never decodes the URI.
	this(false, requestID, apiSpec, requestPath, args, httpClient, authCreds, progressHandler);
    }

    public GetRequestRunnable(
	    boolean shouldUseDecoded,
	    long requestID,
	    ApiSpec apiSpec,
	    String requestPath,
	    HashMap<String, String> args,
	    HttpClient httpClient,
	    AuthCredentials authCreds,
	    ApiProgressHandler progressHandler) {
	super(requestID, apiSpec, requestPath, httpClient, authCreds, progressHandler);

	this.args = args;
	this.shouldUseDecoded = shouldUseDecoded;
    }

    @Override
    protected URI getRequestURI() {
	URI requestURI = null;
	try {
	    String query = null;
	    // With null args no query is added. With an empty map the query is "", which is not null,
	    // so the URI ends in a bare "?".
	    if (args != null) {
		StringBuilder queryBuilder = new StringBuilder();
		int count = args.size();
		int i = 0;
		for (Map.Entry<String, String> arg : args.entrySet()) {
		    // Keys and values are encoded separately. For example, {q="a b"} gives q=a%20b.
		    // Parameter order follows HashMap iteration, so it is not fixed.
		    String argString = String.format("%s=%s", Uri.encode(arg.getKey()), Uri.encode(arg.getValue()));
		    queryBuilder.append(argString);
		    // This adds "&" between entries only, so there is none after the last one. With two
		    // entries the result is k1=v1&k2=v2.
		    if (++i < count)
			queryBuilder.append("&");
		}

		query = queryBuilder.toString();
	    }

	    requestURI = new URI(
		    apiSpec.scheme,
		    null,
		    apiSpec.host,
		    apiSpec.port,
		    apiSpec.getPathForRequestPath(requestPath),
		    null,
		    null);
	    // The already encoded query is appended to the string form and parsed again. Passing it
	    // through the multi-argument URI constructor would quote it a second time.
	    if (query != null)
		requestURI = new URI(requestURI.toString() + "?" + query);
	}
	catch (Exception e) {
	    // On any failure the stack trace is printed and null is returned.
	    e.printStackTrace();
	}
	return requestURI;
    }

    @Override
    protected HttpUriRequest getHttpUriRequest() {
	HttpGet get;
	// Decoding turns escapes such as %20 back into raw characters before HttpGet parses the
	// string.
	if (shouldUseDecoded)
	    get = new HttpGet(Uri.decode(getRequestURI().toString()));
	else
	    get = new HttpGet(getRequestURI());
	return get;
    }

}
