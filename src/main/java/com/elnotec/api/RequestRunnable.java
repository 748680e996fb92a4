/*
 * Executes one HTTP call described by an ApiSpec and a request path, and reports the outcome
 * through an optional ApiProgressHandler. A caller invokes prestart and then run, usually on a
 * worker thread. run delegates to runSynchronously, which asks the subclass for the concrete
 * request through getHttpUriRequest, applies the spec's timeout and auth module, and executes the
 * call. It then decodes the body, either by streaming it to the handler or with the spec's
 * decoder. cancel may be called from another thread at any time: it sets a flag that is checked
 * before sending and, when the handler allows, aborts the live request held in httpUriRequest.
 */
package com.elnotec.api;

import android.util.Log;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NoHttpResponseException;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.conn.ConnectTimeoutException;
import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.protocol.BasicHttpContext;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.elnotec.api.auth.AuthCredentials;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

public abstract class RequestRunnable implements Runnable {
    private static final String TAG = "RequestRunnable";

    protected long requestId;
    protected ApiSpec apiSpec;
    protected String requestPath;
    protected HttpClient httpClient;
    protected AuthCredentials authCreds;
    protected ApiProgressHandler progressHandler;
    protected HttpUriRequest httpUriRequest;
    /**
     * Set by cancel. If it is true before execution starts, the request is built but never sent,
     * and the flag is copied into the result either way.
     */
    protected boolean cancelled;

    public RequestRunnable(long requestId, ApiSpec apiSpec, String requestPath,
                           HttpClient httpClient, AuthCredentials authCreds,
                           ApiProgressHandler progressHandler) {
        this.requestId = requestId;
        this.apiSpec = apiSpec;
        this.requestPath = requestPath;
        this.httpClient = httpClient;
        this.authCreds = authCreds;
        this.progressHandler = progressHandler;
        this.httpUriRequest = null;
        this.cancelled = false;
    }

    public long getRequestId() {
        return requestId;
    }

    /**
     * If this is called before runSynchronously has stored the request, httpUriRequest is still
     * null, so nothing is aborted and only the flag stops the send. Exceptions from abort are
     * logged, not propagated.
     */
    public void cancel() {
        /*
            Cancel processing this request, aborting the connection
            if a progressHandler is set and if abortConnectionOnCancel returns true.
         */
        cancelled = true;

        if (httpUriRequest != null &&
                progressHandler != null &&
                progressHandler.abortConnectionOnCancel()) {
            try {
                httpUriRequest.abort();
            }
            catch (Exception e) {
                Log.e(TAG, "cancel", e);
            }
        }
    }

    /**
     * The seven-argument URI constructor joins scheme, host, port and the spec's path for
     * requestPath, quoting illegal characters. On any failure it prints the stack trace and
     * returns null, so callers must handle a null URI.
     */
    protected URI getRequestURI() {
        /*
            Gets the HTTP(s) URL for this request
         */

        URI requestURI = null;

        try {
            requestURI = new URI(apiSpec.scheme, null, apiSpec.host, apiSpec.port,
                                 apiSpec.getPathForRequestPath(requestPath), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestURI;
    }

    /**
     * Subclasses build the method-specific request here. It is called inside runSynchronously's
     * try block, so an exception thrown here becomes a logged failure result rather than escaping
     * run.
     */
    protected abstract HttpUriRequest getHttpUriRequest();

    /**
     * Ordinary exceptions are folded into the returned result instead of thrown. httpStatus stays
     * -1 and resultObject stays null unless execution gets far enough to set them.
     */
    private ApiRequestResult runSynchronously() {
        int httpStatus = -1;
        List<String> redirects = null;
        Object resultObject = null;
        ApiRequestResult.ConnectionError connectionError = ApiRequestResult.ConnectionError.NONE;

        try {
            // Stored in the field before the cancel check so that a concurrent cancel can abort
            // this exact request.
            httpUriRequest = getHttpUriRequest();

            if (!cancelled) {
                // Set up request against given API spec

                if (apiSpec.socketTimeout >= 0) {
                    HttpParams requestParams = httpUriRequest.getParams();
                    requestParams.setIntParameter("http.socket.timeout", apiSpec.socketTimeout);
                    httpUriRequest.setParams(requestParams);
                }

                // This runs after the timeout setup and before execution so that any header it
                // adds is sent. The modules shown add nothing when authCreds is null.
                if (apiSpec.authModule != null)
                    apiSpec.authModule.authorizeRequest(httpUriRequest, authCreds);

                // Set up HTTP context to trap HTTP redirects

                String requestURIString = httpUriRequest.getURI().toString();
                // Timing starts after request setup, and t2 is taken after the body is handled, so
                // the logged duration covers network time plus streaming or decoding.
                Date t1 = new Date();

                // A fresh context per call means the redirect list read below belongs to this
                // request only.
                BasicHttpContext httpContext = new BasicHttpContext();

                // Execute the request

                HttpResponse httpResponse = httpClient.execute(httpUriRequest, httpContext);

                // Get HTTP response status code

                StatusLine statusLine = httpResponse.getStatusLine();

                // httpStatus stays -1 when the response carries no status line.
                if (statusLine != null)
                    httpStatus = statusLine.getStatusCode();

                // Get HTTP redirects from context

                redirects = (List<String>) httpContext.getAttribute("com.elnotec.api.HttpRedirectInterceptor.redirects");

                // Decode the HTTP response data payload

                HttpEntity httpEntity = httpResponse.getEntity();

                // With no entity, resultObject stays null.
                if (httpEntity != null) {
                    // The handler's stream path takes precedence over the spec decoder. The
                    // charset falls back to ISO-8859-1 when the Content-Type names none. For
                    // example, 'text/plain; charset=UTF-8' gives 'UTF-8', while bare 'text/plain'
                    // gives 'ISO-8859-1'.
                    if (progressHandler != null && progressHandler.handlesResponseAsStream()) {
                        ContentType contentType = ContentType.getOrDefault(httpEntity);
                        Charset contentCharset = contentType.getCharset();
                        String charsetName;

                        if (contentCharset != null)
                            charsetName = contentCharset.name();
                        else
                            charsetName = "ISO-8859-1";

                        InputStream inputStream = httpEntity.getContent();
                        resultObject = progressHandler.handleResponseStream(inputStream, charsetName);
                    }
                    else if (apiSpec.decoder != null)
                        resultObject = apiSpec.decoder.decodeEntity(httpEntity);

                    // Drains and closes whatever content the handler or decoder left unread, so
                    // the underlying connection can be released for reuse.
                    EntityUtils.consume(httpEntity);
                }

                Date t2 = new Date();

                Log.d(TAG, String.format("Request for %s took %dms",
                        requestURIString, t2.getTime() - t1.getTime()));
            }
        }
        catch (ConnectTimeoutException connectTimeoutException) {
            // Connection-level failures are classified for the caller here. Unlike the generic
            // branch below, these cases do not abort the request.
            connectionError = ApiRequestResult.ConnectionError.CONNECTION_TIMEOUT;
        }
        catch (SocketTimeoutException socketTimeoutException) {
            connectionError = ApiRequestResult.ConnectionError.SOCKET_TIMEOUT;
        }
        catch (NoHttpResponseException noHttpResponseException) {
            connectionError = ApiRequestResult.ConnectionError.NO_HTTP_RESPONSE;
        }
        catch (Exception e) {
            // Any other failure aborts the request to free the connection and is logged with its
            // URI. It still yields a result, with connectionError left at NONE.
            if (httpUriRequest != null)
                httpUriRequest.abort();

            Log.e(TAG, String.format("runSynchronously (%s)",
                    (httpUriRequest != null ? httpUriRequest.getURI().toString() : "null")), e);
        }

        // cancelled is read at return time, so a cancel that arrives after the response has
        // completed is still reported.
        return new ApiRequestResult(requestId, requestPath,
                redirects, httpStatus, resultObject, connectionError, cancelled);
    }

    /**
     * Meant to be called before run. It tags the handler with this request's id before the
     * prestart callback and does nothing without a handler.
     */
    public void prestart() {
        if (progressHandler != null) {
            progressHandler.setRequestId(requestId);
            progressHandler.handlePrestart();
        }
    }

    @Override
    public void run() {
        // Executes on the calling thread, so handleResult runs on that same thread only after
        // decoding or streaming has finished.
        ApiRequestResult requestResult = runSynchronously();

        if (progressHandler != null)
            progressHandler.handleResult(requestResult);
    }
}
