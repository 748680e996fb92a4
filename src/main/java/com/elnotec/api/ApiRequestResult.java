/*
 * A plain value holder for one request's outcome: id, path, the redirects seen, HTTP status,
 * result object, connection error kind and a cancelled flag. All fields are public and are set by
 * the constructor, but they stay mutable.
 */
package com.elnotec.api;

import java.util.List;

public class ApiRequestResult {
    public enum ConnectionError {
	NONE, CONNECTION_TIMEOUT, SOCKET_TIMEOUT, NO_HTTP_RESPONSE
    }

    public ConnectionError connectionError;

    public Object resultObject;
    public List<String> redirects;
    public String requestPath;
    public int httpStatus;
    public long requestId;
    public boolean cancelled;

    public ApiRequestResult(long requestId, String requestPath, List<String> redirects,
	    int httpStatus, Object resultObject, ConnectionError connectionError, boolean cancelled) {
	this.requestId = requestId;
	this.requestPath = requestPath;
	this.redirects = redirects;
	this.httpStatus = httpStatus;
	this.resultObject = resultObject;
	this.connectionError = connectionError;
	this.cancelled = cancelled;
    }

}
