/*
 * A base callback with do-nothing hooks for a request: it keeps the request id, ignores prestart
 * and the result, does not take the response as a stream, and asks for the connection to be
 * aborted on cancel.
 */
package com.elnotec.api;

import java.io.InputStream;

public class ApiProgressHandler {
    protected Long requestId;

    public void setRequestId(long requestId) {
	this.requestId = requestId;
    }

    public void handlePrestart() {
    }

    public void handleResult(ApiRequestResult result) {
    }

    public boolean handlesResponseAsStream() {
	return false;
    }

    public Object handleResponseStream(InputStream responseStream, String charset) {
	return null;
    }

    public boolean abortConnectionOnCancel() {
	return true;
    }

}
