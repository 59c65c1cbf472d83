/*
 * Builds an Apache HttpClient from connection parameters, URI schemes, a retry handler and a user
 * agent gathered through chained setters. Each setter writes into one shared parameter set or
 * scheme registry, or stores a field, and returns the builder so calls can chain. build() reads
 * all of that state when it runs, so every setter must be called before it.
 */
package com.motorola.downloadservice.download;

import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;

public class HttpClientBuilder {
    /**
     * Holds every timeout, buffer and per-route setting; build() hands this same object to both
     * the connection manager and the client.
     */
    private BasicHttpParams params = new BasicHttpParams();
    /**
     * Only schemes registered here can be connected to, because build() gives this registry to the
     * connection manager.
     */
    private SchemeRegistry schemeRegistry = new SchemeRegistry();
    private HttpRequestRetryHandler retryHandler;
    private String userAgent;

    public HttpClientBuilder setConnectionTimeout(int connectionTimeout) {
        HttpConnectionParams.setConnectionTimeout(this.params, connectionTimeout);
        return this;
    }

    public HttpClientBuilder setSocketTimeout(int socketTimeout) {
        HttpConnectionParams.setSoTimeout(this.params, socketTimeout);
        return this;
    }

    public HttpClientBuilder setSocketBufferSize(int socketBufferSize) {
        HttpConnectionParams.setSocketBufferSize(this.params, socketBufferSize);
        return this;
    }

    public HttpClientBuilder setMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
        // ConnPerRouteBean is given only a default, so the same maximum applies to every route.
        ConnManagerParams.setMaxConnectionsPerRoute(this.params, new ConnPerRouteBean(maxConnectionsPerRoute));
        return this;
    }

    public HttpClientBuilder registerScheme(Scheme scheme) {
        this.schemeRegistry.register(scheme);
        return this;
    }

    public HttpClientBuilder setHttpRetryHandler(HttpRequestRetryHandler httpRequestRetryHandler) {
        retryHandler = httpRequestRetryHandler;
        return this;
    }

    public HttpClientBuilder setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public HttpClient build() {
        // A thread-safe pooled manager lets one built client serve concurrent requests.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient httpClient = new DefaultHttpClient(cm, params);
        httpClient.setHttpRequestRetryHandler(retryHandler);
        // The user agent parameter is set only when one was supplied, so the client's own default
        // stays in place otherwise.
        if (userAgent != null) {
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
        }
        return httpClient;
    }
}
