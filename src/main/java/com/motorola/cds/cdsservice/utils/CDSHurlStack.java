/*
 * Volley HTTP stack whose connections go through the proxy given at construction; without a proxy
 * it opens them directly, as the default stack would.
 */
package com.motorola.cds.cdsservice.utils;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class CDSHurlStack extends HurlStack {
    
    private final Proxy proxy;

    /**
     * A null proxy is allowed and selects direct connections.
     */
    public CDSHurlStack(Proxy proxy) {
        this.proxy = proxy;
    }
    
    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection conn;
        if (proxy != null) {
            CDSLogger.i("CdsLibraryService", "CDSHurlStack.createConnection, proxy " + (InetSocketAddress)proxy.address());
                conn = (HttpURLConnection) url.openConnection(proxy);
        }
        else {
            conn = (HttpURLConnection) url.openConnection();
        }
        return conn;
    }
    
}
