/*
 * Builds an HttpClient over a thread-safe pooled connection manager, so one client can serve
 * requests from several threads. It first writes HTTP/1.1 and the UTF-8 content charset into the
 * caller's params. The connection manager and the client then both use those params.
 */
package com.taldalin.hybrid.util;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Builds the Apache HttpClient used for the sync, card-cloud, settings and pay requests.
 */
public class SSLClient {

    /**
     * The client keeps the given parameters (timeouts) and knows the http (80) and https (443)
     * schemes.
     */
    public static HttpClient initHttpClient(HttpParams params) {
        // The params object is changed in place, so the caller's instance carries these settings
        // afterwards.
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // https uses the library's default TLS socket factory. Only these two schemes are
        // registered, so a URL with any other scheme cannot be executed.
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // The manager keeps connections pooled per route, using the limits from the library's
        // defaults.
        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(manager, params);
    }
}
