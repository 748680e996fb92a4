/*
 * Adds a request header asking for compressed responses, unless the request already sets one. It
 * also replaces gzip or deflate response bodies with a wrapper that decompresses them while they
 * are read. The same instance is meant to be registered both as a request interceptor and as a
 * response interceptor.
 */
package com.elnotec.api;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HeaderElement;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpException;
import ch.boye.httpclientandroidlib.HttpRequest;
import ch.boye.httpclientandroidlib.HttpRequestInterceptor;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpResponseInterceptor;
import ch.boye.httpclientandroidlib.entity.HttpEntityWrapper;
import ch.boye.httpclientandroidlib.protocol.HttpContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class HttpCompressionInterceptor implements HttpRequestInterceptor, HttpResponseInterceptor {

    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    private static final String ENCODING_GZIP = "gzip";
    private static final String ENCODING_DEFLATE = "deflate";
    private static final String ENCODINGS_ACCEPTED = ENCODING_GZIP + " " + ENCODING_DEFLATE;

    @Override
    public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
	// An Accept-Encoding that the caller set is left as it is.
	if (!request.containsHeader(HEADER_ACCEPT_ENCODING)) {
	    request.addHeader(HEADER_ACCEPT_ENCODING, ENCODINGS_ACCEPTED);
	}
    }

    @Override
    public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
	HttpEntity entity = response.getEntity();
	if (entity != null) {
	    Header encodingHeader = entity.getContentEncoding();
	    if (encodingHeader != null) {
		// Each element of Content-Encoding is compared in lower case. For each gzip or deflate
		// element, the current entity is wrapped and the response's entity is replaced.
		for (HeaderElement e : encodingHeader.getElements()) {
		    String encoding = e.getName().toLowerCase();
		    if (encoding.equals(ENCODING_GZIP) || encoding.equals(ENCODING_DEFLATE)) {
			DecompressionEntity de = new DecompressionEntity(entity, encoding);
			response.setEntity(de);
		    }
		}
	    }
	}
    }

    private class DecompressionEntity extends HttpEntityWrapper {
	private String encoding;

	public DecompressionEntity(HttpEntity wrapped, String encoding) {
	    super(wrapped);
	    this.encoding = encoding;
	}

	@Override
	public long getContentLength() {
	    // The encoding is always gzip or deflate here, so this returns -1. The decompressed size
	    // cannot be known from the compressed length.
	    return (encoding.equals(ENCODING_GZIP) || encoding.equals(ENCODING_DEFLATE)) ?
		    -1 : wrappedEntity.getContentLength();
	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException {
	    // Each call wraps a fresh stream from the underlying entity. gzip is read with
	    // GZIPInputStream and deflate as a zlib stream with InflaterInputStream.
	    InputStream contentStream = wrappedEntity.getContent();
	    if (encoding.equals(ENCODING_GZIP)) {
		contentStream = new GZIPInputStream(contentStream);
	    }
	    else if (encoding.equals(ENCODING_DEFLATE)) {
		contentStream = new InflaterInputStream(contentStream);
	    }
	    return contentStream;
	}
    }

}
