/*
 * Builds one shared HTTP client and runs requests on background threads. The constructor sets up
 * the client once: a connection pool (with an optional custom trust store), a cookie store read
 * back from a file in dataDir, compression and redirect interceptors, and a proxy taken from
 * system properties. Each dispatch method takes the next id, wraps the caller's handler, stores
 * the runnable in requestMap, calls its prestart and hands it to the thread pool. When the wrapped
 * handler receives the result, it removes that id from the map. The cancel methods look runnables
 * up in the same map. saveState writes the shared cookie store back to the file that the
 * constructor reads.
 */
package com.elnotec.api;

import android.util.Log;

import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.HttpRequestInterceptor;
import ch.boye.httpclientandroidlib.HttpResponseInterceptor;
import ch.boye.httpclientandroidlib.client.CookieStore;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.config.RequestConfig;
import ch.boye.httpclientandroidlib.config.Registry;
import ch.boye.httpclientandroidlib.config.RegistryBuilder;
import ch.boye.httpclientandroidlib.conn.socket.ConnectionSocketFactory;
import ch.boye.httpclientandroidlib.conn.socket.PlainConnectionSocketFactory;
import ch.boye.httpclientandroidlib.conn.ssl.SSLConnectionSocketFactory;
import ch.boye.httpclientandroidlib.conn.ssl.SSLContextBuilder;
import ch.boye.httpclientandroidlib.conn.ssl.SSLContexts;
import ch.boye.httpclientandroidlib.cookie.Cookie;
import ch.boye.httpclientandroidlib.impl.client.BasicCookieStore;
import ch.boye.httpclientandroidlib.impl.client.HttpClientBuilder;
import ch.boye.httpclientandroidlib.impl.client.HttpClients;
import ch.boye.httpclientandroidlib.impl.client.LaxRedirectStrategy;
import ch.boye.httpclientandroidlib.impl.conn.PoolingHttpClientConnectionManager;

import com.elnotec.api.auth.AuthCredentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyStore;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class ApiEngine {
    private static final String TAG = "ApiEngine";

    private HttpClient httpClient;
    private CookieStore cookieStore;
    /**
     * Holds live requests by id. Caller threads add entries at dispatch, and pool threads remove
     * them when a result arrives, so the map is wrapped in a synchronized view.
     */
    private Map<Long, RequestRunnable> requestMap;
    /**
     * Starts at 0, so the first dispatched request gets id 0.
     */
    private long nextRequestId = 0;
    private ExecutorService executor;
    private File dataDir;

    private static final String FILE_COOKIESTORE = "cookie.store";

    /**
     * With a null trustStore the system SSL socket factory is used. Otherwise only that store's
     * trust material is used, through TLS. Timeouts are in milliseconds.
     */
    public ApiEngine(KeyStore trustStore, File dataDir,
	    int maxConnections,
	    int connectionsPerRoute,
	    int connectionTimeout,
	    int socketTimeout,
	    String userAgent) {

	this.dataDir = dataDir;

	HttpClientBuilder clientBuilder = HttpClients.custom();
	try {
	    if (trustStore != null) {
		SSLContextBuilder sslBuilder = SSLContexts.custom();
		sslBuilder.useTLS();
		sslBuilder.loadTrustMaterial(trustStore);

		SSLContext sslCtx = sslBuilder.build();
		// Browser-compatible hostname verification is chosen explicitly. The two nulls leave the
		// allowed protocols and cipher suites at the factory's defaults.
		SSLConnectionSocketFactory sslCSF =
			new SSLConnectionSocketFactory(sslCtx, null,
				null, SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		clientBuilder.setSSLSocketFactory(sslCSF);

		RegistryBuilder<ConnectionSocketFactory> regBuilder = RegistryBuilder.create();
		regBuilder.register("https", sslCSF);
		regBuilder.register("http", PlainConnectionSocketFactory.getSocketFactory());

		Registry<ConnectionSocketFactory> registry = regBuilder.build();

		// The last two arguments are the pooled connections' time-to-live, so connectionTimeout
		// also limits how long an idle pooled connection is kept.
		PoolingHttpClientConnectionManager clientConnMan =
			new PoolingHttpClientConnectionManager(registry, null, null, null, connectionTimeout, TimeUnit.MILLISECONDS);
		clientConnMan.setDefaultMaxPerRoute(connectionsPerRoute);
		clientConnMan.setMaxTotal(maxConnections);
		clientBuilder.setConnectionManager(clientConnMan);
	    }
	    else {
		clientBuilder.setSSLSocketFactory(SSLConnectionSocketFactory.getSystemSocketFactory());
		PoolingHttpClientConnectionManager clientConnMan =
			new PoolingHttpClientConnectionManager(connectionTimeout, TimeUnit.MILLISECONDS);
		clientConnMan.setDefaultMaxPerRoute(connectionsPerRoute);
		clientConnMan.setMaxTotal(maxConnections);
		clientBuilder.setConnectionManager(clientConnMan);
	    }
	}
	catch (Exception e) {
	    // Any failure is only logged, and construction goes on with whatever settings were already
	    // applied to the builder.
	    Log.e(TAG, "ApiEngine constructor", e);
	}

	RequestConfig.Builder configBuilder = RequestConfig.custom();
	// This is the longest wait to lease a connection from the pool. It is not the TCP connect
	// timeout.
	configBuilder.setConnectionRequestTimeout(connectionTimeout);
	configBuilder.setSocketTimeout(socketTimeout);
	configBuilder.setCookieSpec("best-match");
	RequestConfig requestConfig = configBuilder.build();
	clientBuilder.setDefaultRequestConfig(requestConfig);
	clientBuilder.setUserAgent(userAgent);

	cookieStore = null;
	// The store is read back only when dataDir is an existing directory and the file exists and is
	// readable.
	if ((dataDir != null) &&
		dataDir.exists() &&
		dataDir.isDirectory()) {
	    File cookieFile = new File(dataDir, FILE_COOKIESTORE);
	    if (cookieFile.exists() && cookieFile.canRead()) {
		try {
		    FileInputStream fileInput = new FileInputStream(cookieFile);
		    ObjectInputStream objectInput = new ObjectInputStream(fileInput);
		    // If the file is corrupt or holds another type, the cast or read throws, the store
		    // stays null, and a fresh empty store is used below.
		    cookieStore = (BasicCookieStore)objectInput.readObject();
		    objectInput.close();
		}
		catch (Exception e) {
		    Log.e(TAG, "cookie file", e);
		    cookieStore = null;
		}
	    }
	}

	if (cookieStore == null)
	    cookieStore = new BasicCookieStore();
	clientBuilder.setDefaultCookieStore(cookieStore);

	// add interceptor to request compression and decompress responses
	HttpCompressionInterceptor hci = new HttpCompressionInterceptor();
	// The same object is registered twice: once to add Accept-Encoding to requests and once to
	// unwrap compressed responses.
	clientBuilder.addInterceptorLast((HttpRequestInterceptor)hci);
	clientBuilder.addInterceptorLast((HttpResponseInterceptor)hci);

	// add redirect inspector
	HttpRedirectInterceptor hri = new HttpRedirectInterceptor();
	clientBuilder.addInterceptorLast(hri);
	// The lax strategy follows redirects for POST as well as GET and HEAD.
	clientBuilder.setRedirectStrategy(new LaxRedirectStrategy());

	HttpHost proxy = getProxyHost();
	if (proxy != null) {
	    clientBuilder.setProxy(proxy);
	}

	httpClient = clientBuilder.build();

	requestMap = Collections.synchronizedMap(new HashMap<Long, RequestRunnable>());

	// A cached pool starts a new thread whenever none is idle, so the number of requests running
	// at once is not capped here.
	executor = Executors.newCachedThreadPool();
    }

    /**
     * Synchronized so that ids stay unique when several threads dispatch at once.
     */
    private synchronized long nextRequestId() {
	return this.nextRequestId++;
    }

    /**
     * The wrapper forwards every hook to the caller's handler, and on a result it also drops the
     * request from requestMap. With a null handler, the stream hooks return false or null, and
     * abortConnectionOnCancel falls back to the base value.
     */
    private ApiProgressHandler getWrappedProgressHandler(final ApiProgressHandler progressHandler) {
	return new ApiProgressHandler() {
	    @Override
	    public void setRequestId(long requestId) {
		// super stores the id in the wrapper itself, so that handleResult below can remove the
		// right key.
		super.setRequestId(requestId);

		progressHandler.setRequestId(requestId);
	    }

	    @Override
	    public void handlePrestart() {
		progressHandler.handlePrestart();
	    }

	    @Override
	    public void handleResult(ApiRequestResult result) {
		if (progressHandler != null) {
		    progressHandler.handleResult(result);
		}

		// If setRequestId was never called, requestId is null and nothing is removed.
		requestMap.remove(this.requestId);
	    }

	    @Override
	    public boolean handlesResponseAsStream() {
		return progressHandler != null ? progressHandler.handlesResponseAsStream() : false;
	    }

	    @Override
	    public Object handleResponseStream(InputStream responseStream, String charset) {
		return progressHandler != null ?
			progressHandler.handleResponseStream(responseStream, charset) : null;
	    }

	    @Override
	    public boolean abortConnectionOnCancel() {
		return progressHandler != null ?
			progressHandler.abortConnectionOnCancel() : super.abortConnectionOnCancel();
	    }
	};
    }

    private HttpHost getProxyHost() {
	HttpHost ret = null;
	Properties sysProps = System.getProperties();
	String proxyHost = sysProps.getProperty("http.proxyHost");
	// When only the host is set, the port defaults to 80.
	String proxyPort = sysProps.getProperty("http.proxyPort", "80");

	if (proxyHost != null) {
	    try {
		ret = new HttpHost(proxyHost, Integer.valueOf(proxyPort), "http");
	    }
	    catch (Exception e) {
		Log.e(TAG, "getProxyHost", e);
	    }
	}

	return ret;
    }

    private void dispatchRequest(RequestRunnable requestRunnable) {
	// The entry goes in before the runnable starts. A request that finishes quickly then removes
	// an entry that already exists and cannot leave a stale one behind, and cancelRequest can find
	// the request at once.
	requestMap.put(requestRunnable.getRequestId(), requestRunnable);
	requestRunnable.prestart();
	executor.execute(requestRunnable);
    }

    public CookieStore getCookieStore() {
	return cookieStore;
    }

    public long dispatchGetRequest(ApiSpec apiSpec,
	    String requestPath,
	    HashMap<String, String> args,
	    AuthCredentials authCreds,
	    ApiProgressHandler progressHandler) {
	return dispatchGetRequest(false, apiSpec, requestPath, args, authCreds, progressHandler);
    }

    public long dispatchGetRequest(boolean shouldUseDecodedUri,
	    ApiSpec apiSpec, String requestPath,
	    HashMap<String, String> args,
	    AuthCredentials authCreds,
	    ApiProgressHandler progressHandler) {
	long requestId = nextRequestId();
	ApiProgressHandler wrappedHandler = getWrappedProgressHandler(progressHandler);
	GetRequestRunnable getRunnable = new GetRequestRunnable(shouldUseDecodedUri, requestId,
		apiSpec, requestPath, args, httpClient, authCreds, wrappedHandler);
	dispatchRequest(getRunnable);
	return requestId;
    }

    public long dispatchJSONPostRequest(ApiSpec apiSpec,
	    String requestPath,
	    JSONObject json,
	    AuthCredentials authCreds,
	    ApiProgressHandler progressHandler) {
	long requestId = nextRequestId();
	ApiProgressHandler wrappedHandler = getWrappedProgressHandler(progressHandler);
	JSONPostRequestRunnable postRunnable = new JSONPostRequestRunnable(requestId,
		apiSpec, requestPath, json, httpClient, authCreds, wrappedHandler);
	dispatchRequest(postRunnable);
	return requestId;
    }

    public long dispatchPostRequest(ApiSpec apiSpec,
	    String requestPath,
	    HashMap<String, String> args,
	    AuthCredentials authCreds,
	    ApiProgressHandler progressHandler) {
	long requestId = nextRequestId();
	ApiProgressHandler wrappedHandler = getWrappedProgressHandler(progressHandler);
	PostRequestRunnable postRunnable = new PostRequestRunnable(requestId,
		apiSpec, requestPath, args, httpClient, authCreds, wrappedHandler);
	dispatchRequest(postRunnable);
	return requestId;
    }

    public void cancelAllRequests() {
	executor.execute(new Runnable() {
	    @Override
	    public void run() {
		// Iterating a synchronized map's view needs the map's lock. Holding it also holds off the
		// removals from handleResult until the loop is done.
		synchronized(requestMap) {
		    for (RequestRunnable rr : requestMap.values()) {
			rr.cancel();
		    }
		}
	    }
	});
    }

    public void cancelRequest(long requestId) {
	// The lookup happens at call time. A request that has already finished is gone from the map,
	// and the call does nothing.
	final RequestRunnable rr = requestMap.get(requestId);
	if (rr != null) {
	    executor.execute(new Runnable() {
		@Override
		public void run() {
		    rr.cancel();
		}
	    });
	}
    }

    public void cancelRequests(Collection<Long> requests) {
	if (requests != null) {
	    // The ids are copied now, so later changes to the caller's collection do not affect the
	    // cancellation that runs on the pool.
	    final Long[] reqArray = new Long[requests.size()];
	    requests.toArray(reqArray);
	    executor.execute(new Runnable() {
		@Override
		public void run() {
		    for (Long reqId : reqArray) {
			RequestRunnable rr = requestMap.get(reqId);
			if (rr != null)
			    rr.cancel();
		    }
		}
	    });
	}
    }

    public void logCookies() {
	for (Cookie cookie : cookieStore.getCookies()) {
	    Log.i(TAG, cookie.toString());
	}
    }

    public void saveState() {
	// Unlike the constructor, this checks only that dataDir exists. It overwrites any earlier
	// file.
	if ((dataDir != null) && dataDir.exists()) {
	    try {
		File outputFile = new File(dataDir, FILE_COOKIESTORE);
		FileOutputStream fos = new FileOutputStream(outputFile, false);
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		oos.writeObject(cookieStore);
		oos.close();
	    }
	    catch (Exception e) {
		Log.e(TAG, "saveState", e);
	    }
	}
    }

}
