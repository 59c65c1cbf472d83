/*
 * call enters send with attempt 1, and send wraps the WebRequest in a CdsRequest, tags it and adds
 * it to the shared queue. A success is parsed by parseNetworkResponse and goes straight to the
 * handler. A failure is converted by toWebResponse, then either resent through send with the next
 * attempt number or delivered. All requests share one static queue, which getQueue rebuilds
 * whenever the proxy differs from the one it was built for.
 */
package com.motorola.cds.cdsservice;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.motorola.cds.cdsservice.utils.CDSHurlStack;
import com.motorola.cds.cdsservice.utils.CDSLogger;
import com.motorola.cds.cdsservice.utils.CDSUtils;
import com.motorola.cds.cdsservice.webdataobjects.WebRequest;
import com.motorola.cds.cdsservice.webdataobjects.WebResponse;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends CDS requests through Volley (CDSHurlStack, with the request's proxy when one is set) and
 * hands each reply to the ResponseHandler as a WebResponse on the main thread. A failed reply is
 * sent again, up to the request's retries, while the RetryHandler asks for it.
 */
public class WebService {
    /**
     * Applies per attempt: with Volley's own retries off, an attempt that gets no reply within
     * 30000 ms fails with status 0.
     */
    private static final int TIMEOUT_MS = 30000;
    private static RequestQueue sQueue;
    /**
     * Holds the host:port key the queue was built with, or empty for no proxy; it and sQueue
     * change only together inside getQueue.
     */
    private static String sQueueProxy;

    public static void call(Context context, WebRequest request, ResponseHandler handler,
            RetryHandler retryHandler) {
        call(context, request, handler, retryHandler, null);
    }

    /**
     * @param tag the Volley tag of the request; null gives CDSUtils.REQUEST_TAG
     */
    public static void call(Context context, WebRequest request, ResponseHandler handler,
            RetryHandler retryHandler, String tag) {
        // A caller-given tag is kept across retries, since send passes it to every new attempt.
        send(context, request, handler, retryHandler, tag == null ? CDSUtils.REQUEST_TAG : tag, 1);
    }

    private static void send(final Context context, final WebRequest request,
            final ResponseHandler handler, final RetryHandler retryHandler, final String tag,
            final int attempt) {
        CDSLogger.d("CdsLibraryService", "WebService.call " + request.getHttpMethod() + " "
                + request.getUrl() + " attempt " + attempt);
        // Each attempt builds a fresh CdsRequest from the same WebRequest, so headers and body are
        // read again each time.
        CdsRequest volleyRequest = new CdsRequest(request, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                WebResponse response = toWebResponse(error.networkResponse);
                // Example: with retries 3, failures on attempts 1 and 2 are resent if the
                // RetryHandler agrees, and a failure on attempt 3 goes to the handler. Retries of
                // 0 or 1 never resend, and neither does a null RetryHandler.
                if (retryHandler != null && attempt < request.getRetries()
                        && retryHandler.retryRequest(response)) {
                    // The resend happens immediately with no delay, and it recurses through send
                    // so the attempt count travels with it.
                    send(context, request, handler, retryHandler, tag, attempt + 1);
                } else {
                    handler.handleResponse(response);
                }
            }
        }, handler);
        volleyRequest.setTag(tag);
        getQueue(context, request).add(volleyRequest);
    }

    /**
     * Synchronized so concurrent callers cannot build two queues or see the key and queue out of
     * step.
     */
    private static synchronized RequestQueue getQueue(Context context, WebRequest request) {
        // A proxy is used only with a non-empty host and a port of 0 or more. For example, host p
        // and port 8080 give the key "p:8080", and no proxy gives "".
        boolean hasProxy = !TextUtils.isEmpty(request.getProxyHost()) && request.getProxyPort() >= 0;
        String proxyKey = hasProxy ? request.getProxyHost() + ":" + request.getProxyPort() : "";
        // Reuses the queue while the key matches; a request with a different proxy stops the old
        // queue and starts a new one, so alternating proxies rebuild it each time.
        if (sQueue == null || !proxyKey.equals(sQueueProxy)) {
            if (sQueue != null) {
                sQueue.stop();
            }
            Proxy proxy = hasProxy ? new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(request.getProxyHost(), request.getProxyPort())) : null;
            // The application context keeps the static queue from holding on to a shorter-lived
            // context.
            sQueue = Volley.newRequestQueue(context.getApplicationContext(), new CDSHurlStack(proxy));
            sQueueProxy = proxyKey;
        }
        return sQueue;
    }

    /**
     * A missing network response (no connection, timeout) gives status 0.
     */
    private static WebResponse toWebResponse(NetworkResponse response) {
        if (response == null) {
            // No NetworkResponse, as on a timeout or with no connection, gives status 0 with a
            // null payload and null headers.
            return new WebResponse(0, null, null);
        }
        Map<String, String> headers = new HashMap<String, String>();
        if (response.headers != null) {
            for (Map.Entry<String, String> header : response.headers.entrySet()) {
                // Lower-cased with Locale.US so lookups need only the lower-case name and do not
                // depend on the device locale; names that differ only in case keep the last one
                // seen.
                headers.put(header.getKey().toLowerCase(Locale.US), header.getValue());
            }
        }
        JSONObject payload = null;
        try {
            // Decoded as UTF-8. An empty body, a JSON array or non-JSON text throws and leaves the
            // payload null, while status and headers are still returned.
            payload = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
        } catch (Exception e) {
            CDSLogger.i("CdsLibraryService", "WebService: reply without a JSON payload " + e);
        }
        return new WebResponse(response.statusCode, payload, headers);
    }

    private static class CdsRequest extends Request<WebResponse> {
        private final WebRequest request;
        private final ResponseHandler handler;

        CdsRequest(WebRequest request, Response.ErrorListener errorListener,
                ResponseHandler handler) {
            super(toMethod(request.getHttpMethod()), request.getUrl(), errorListener);
            this.request = request;
            this.handler = handler;
            // With caching off, every attempt goes to the network and no reply is stored, even
            // though parseNetworkResponse computes cache headers.
            setShouldCache(false);
            // Retries are decided by WebService and its RetryHandler, not by Volley.
            setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        }

        /**
         * Case-insensitive; any other name, including "post" and null, maps to POST.
         */
        private static int toMethod(String method) {
            if ("get".equalsIgnoreCase(method)) {
                return Method.GET;
            } else if ("put".equalsIgnoreCase(method)) {
                return Method.PUT;
            } else if ("delete".equalsIgnoreCase(method)) {
                return Method.DELETE;
            }
            return Method.POST;
        }

        @Override
        public Map<String, String> getHeaders() {
            // Returns the caller's own map when there is one, so Volley sends exactly those
            // headers; otherwise an empty map.
            return request.getHeaders() != null ? request.getHeaders()
                    : new HashMap<String, String>();
        }

        @Override
        public String getBodyContentType() {
            // Sent for every method, GET without a body included.
            return "application/json; charset=utf-8";
        }

        @Override
        public byte[] getBody() {
            // A missing payload or null text means no body is sent.
            if (request.getPayload() == null || request.getPayload().getPayload() == null) {
                return null;
            }
            return request.getPayload().getPayload().getBytes(StandardCharsets.UTF_8);
        }

        @Override
        protected Response<WebResponse> parseNetworkResponse(NetworkResponse response) {
            // Only statuses that Volley's network layer accepts as success reach here. Others
            // arrive at the error listener with their NetworkResponse, which gives the same
            // WebResponse shape.
            return Response.success(toWebResponse(response),
                    HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(WebResponse response) {
            // Success is handed over directly and is never offered to the RetryHandler.
            handler.handleResponse(response);
        }
    }
}
