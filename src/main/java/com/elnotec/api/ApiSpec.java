/*
 * A plain value holder: the constructor stores its seven arguments as given, with no checks, and
 * getPathForRequestPath builds a full request path from the base path.
 */
package com.elnotec.api;

import com.elnotec.api.auth.AuthModule;
import com.elnotec.api.decoders.EntityDecoder;

/*
    Describes one API resource: where its requests go, how they are
    authorized and how their replies are decoded.
 */
public class ApiSpec {
    public String scheme;
    public String host;
    public int port;
    public String basePath;
    /**
     * Milliseconds; a negative value keeps the HTTP client's own timeout.
     */
    public int socketTimeout;
    public AuthModule authModule;
    public EntityDecoder decoder;

    public ApiSpec(String scheme, String host, int port, String basePath, int socketTimeout,
                   AuthModule authModule, EntityDecoder decoder) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.basePath = basePath;
        this.socketTimeout = socketTimeout;
        this.authModule = authModule;
        this.decoder = decoder;
    }

    /**
     * Plain concatenation, so basePath should carry no trailing slash and requestPath should start
     * with one: "/v1" + "/api/1/vehicles" gives "/v1/api/1/vehicles"; a null basePath would give
     * "null/api/1/vehicles".
     */
    public String getPathForRequestPath(String requestPath) {
        return basePath + requestPath;
    }
}
