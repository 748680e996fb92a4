/*
 * Records where 302 responses point. For each such response that has a Location header, its value
 * is appended to a list kept in the request context under CTX_REDIRECTS. The list therefore holds
 * the redirect targets in the order they were seen.
 */
package com.elnotec.api;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpException;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpResponseInterceptor;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.protocol.HttpContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HttpRedirectInterceptor implements HttpResponseInterceptor  {

    public static final String CTX_REDIRECTS = "com.elnotec.api.HttpRedirectInterceptor.redirects";

    @Override
    public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
	StatusLine status = response.getStatusLine();
	// Only status 302 is recorded. Other redirect codes such as 301, 303 or 307 are not.
	if ((status != null) && (status.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY)) {
	    Header redirectHeader = response.getLastHeader("Location");
	    if (redirectHeader != null) {
		String redirect = redirectHeader.getValue();
		if (redirect != null) {
		    @SuppressWarnings("unchecked")
		    List<String> redirects = (List<String>)context.getAttribute(CTX_REDIRECTS);
		    // The list is created the first time a redirect is seen, so the attribute stays absent
		    // when there were no 302s.
		    if (redirects == null) {
			redirects = new ArrayList<String>();
			context.setAttribute(CTX_REDIRECTS, redirects);
		    }
		    redirects.add(redirect);
		}
	    }
	}
    }

}
