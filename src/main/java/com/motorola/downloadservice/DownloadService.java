/*
 * Clients register an IDownloadServiceCallback under an id, then send a request string for that
 * id. The binder parses it on the calling thread and queues download on a single-thread executor,
 * so downloads run one after another. download picks the url from the descriptor and builds the
 * HTTP client and error table. It hands them to fetch, which loops until the file is complete or
 * an exception ends it. Processor owns the output stream and turns each outcome into a callback
 * call looked up by id at that moment, so after unregistering, later events are only logged.
 */
package com.motorola.downloadservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.motorola.cds.cdsservice.responsedataobjects.builders.HashMapBuilder;
import com.motorola.downloadservice.aidl.IDownloadService;
import com.motorola.downloadservice.aidl.IDownloadServiceCallback;
import com.motorola.downloadservice.dataobjects.DownloadRequest;
import com.motorola.downloadservice.dataobjects.builders.DownloadRequestBuilder;
import com.motorola.downloadservice.download.DownloadProcessor;
import com.motorola.downloadservice.download.HttpClientBuilder;
import com.motorola.downloadservice.download.HttpFileDownloadException;
import com.motorola.downloadservice.download.MalformedHttpHeaderException;
import com.motorola.downloadservice.download.PackageSizeValidator;
import com.motorola.downloadservice.download.error.HttpErrorCodeHandler;
import com.motorola.downloadservice.download.error.HttpErrorCodeHandlerNotFound;
import com.motorola.downloadservice.download.error.RetryAfterTimePeriod;
import com.motorola.downloadservice.download.network.NetworkUtils;
import com.motorola.downloadservice.download.utils.BackoffValueProvider;
import com.motorola.downloadservice.download.utils.IncrementalDownloadBackoffValueProvider;
import com.motorola.downloadservice.utils.DownloadServiceLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONObject;

/**
 * Bound service that downloads a package over HTTP into the request's file, one request at a
 * time. A partial file is resumed with a Range request; the reply must pass the package size
 * check. 500/502/503/504 are retried after the request's backoff values; any other error code and
 * every exception go back to the callback registered under the request's id, which decides about
 * new descriptors and retries.
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadLibraryService";
    /**
     * Used for both the connect and the socket read timeout, in ms.
     */
    private static final int TIMEOUT_MS = 30000;
    /**
     * 65536 bytes are read per loop, and each chunk is copied to its exact length before it is
     * written.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Concurrent because binder threads add and remove entries while the executor thread reads
     * them; one callback per id, and a new registration replaces the old one.
     */
    private final Map<String, IDownloadServiceCallback> callbacks =
            new ConcurrentHashMap<String, IDownloadServiceCallback>();
    /**
     * One thread, so a second request waits until the first download returns.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final IDownloadService.Stub binder = new IDownloadService.Stub() {
        @Override
        public void registerCallback(String id, IDownloadServiceCallback callback) {
            callbacks.put(id, callback);
        }

        @Override
        public void unregisterCallback(String id) {
            callbacks.remove(id);
        }

        @Override
        public void downloadRequest(final String id, String request) {
            // Parsing happens here before queuing, while the download runs later on the executor,
            // so this call returns before any file work starts.
            final DownloadRequest downloadRequest = DownloadRequestBuilder.from(request);
            executor.execute(new Runnable() {
                public void run() {
                    download(id, downloadRequest);
                }
            });
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // shutdownNow drops queued requests and interrupts a running one; an interrupted backoff
        // sleep throws InterruptedException, which download reports through exception.
        executor.shutdownNow();
    }

    /**
     * Ends with one of suspended, initFailed, failed, exception or finished, the last coming from
     * fetch; errorCode events may come before it while server errors are retried.
     */
    private void download(String id, DownloadRequest request) {
        // The Processor is made first so that even a failure before fetching, such as a bad
        // descriptor, reaches the callback.
        Processor processor = new Processor(id, new File(request.getFileName()));
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean wifi = NetworkUtils.isWifi(cm);
            // A wifi-only request off Wi-Fi fetches nothing: suspended(id, true) is sent and the
            // request is not kept, so it must be sent again.
            if (request.isWifiOnly() && !wifi) {
                processor.callback().suspended(id, true);
                return;
            }
            // The Wi-Fi url on Wi-Fi, the cellular one otherwise; either when only one is given.
            JSONObject descriptor = new JSONObject(request.getDescriptor());
            String first = wifi ? "wifi" : "cell";
            String second = wifi ? "cell" : "wifi";
            // For example, on cellular with a descriptor holding only wifiUrl, first is cell and
            // cellUrl is absent, so key becomes wifi and the Wi-Fi url is used.
            String key = descriptor.has(first + "Url") ? first : second;
            String url = descriptor.optString(key + "Url", null);
            // Reached when neither wifiUrl nor cellUrl exists; adminApnUrl is never chosen here.
            if (url == null) {
                processor.callback().initFailed(id, "no download url in descriptor");
                return;
            }
            // Headers come from the same tag as the url, so a Wi-Fi url never gets cellular
            // headers.
            Map<String, String> headers = HashMapBuilder.from(descriptor.optJSONObject(key + "Headers"));

            // Both timeouts are 30000 ms; http and https are registered on their standard ports 80
            // and 443.
            HttpClient client = new HttpClientBuilder().setConnectionTimeout(TIMEOUT_MS)
                    .setSocketTimeout(TIMEOUT_MS).setUserAgent(request.getUserAgent())
                    .registerScheme(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80))
                    .registerScheme(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443))
                    .build();
            // Same proxy rule as WebService: a non-empty host and a port of 0 or more, otherwise a
            // direct connection.
            if (!TextUtils.isEmpty(request.getProxyHost()) && request.getProxyPort() >= 0) {
                client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                        new HttpHost(request.getProxyHost(), request.getProxyPort()));
            }
            // Only these four server errors are retryable; a status missing from the map ends the
            // download as failed in fetch.
            Map<Integer, HttpErrorCodeHandler> errorHandlers = new HashMap<Integer, HttpErrorCodeHandler>();
            for (int code : Arrays.asList(500, 502, 503, 504)) {
                errorHandlers.put(code, new RetryAfterTimePeriod(code, "server error " + code));
            }
            // A new provider per request, so the backoff sequence starts over for every download;
            // fetch draws the next value after each retried error.
            BackoffValueProvider backoff = new IncrementalDownloadBackoffValueProvider(request.getBackOffValues());
            fetch(client, url, headers, request.getSize(), errorHandlers, backoff, processor);
        } catch (HttpFileDownloadException e) {
            processor.failed(e);
        } catch (Exception e) {
            processor.exception(e);
        }
    }

    /**
     * Each pass re-reads the file length, so a later GET resumes from whatever is on disk; the
     * loop ends only by finishing or by throwing.
     */
    private void fetch(HttpClient client, String url, Map<String, String> headers, long size,
            Map<Integer, HttpErrorCodeHandler> errorHandlers, BackoffValueProvider backoff,
            Processor processor) throws Exception {
        while (true) {
            long offset = processor.file.length();
            // A file already at or past the expected size counts as done without any request; a
            // size of 0 therefore finishes at once.
            if (offset >= size) {
                processor.finished();
                return;
            }
            HttpGet get = new HttpGet(url);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    get.addHeader(header.getKey(), header.getValue());
                }
            }
            // For example, 1000 bytes on disk give "Range: bytes=1000-", which asks for the rest;
            // an empty file sends no Range.
            if (offset > 0) {
                get.addHeader("Range", "bytes=" + offset + "-");
            }
            DownloadServiceLogger.d(TAG, "GET " + url + " from byte " + offset);
            HttpResponse response = client.execute(get);
            int status = response.getStatusLine().getStatusCode();
            // 200 carries a full body and 206 a ranged one; any other status falls through to the
            // error table.
            if (status == 200 || status == 206) {
                // The reply headers are checked against size before any byte is written; on a
                // mismatch the body is drained and the exception leaves fetch for download's catch
                // blocks.
                if (!new PackageSizeValidator(size).validateHeader(response)) {
                    discard(response);
                    throw new MalformedHttpHeaderException("package size does not match " + size);
                }
                // A 200 carries the whole package, so a partial file starts again.
                processor.open(status == 206);
                InputStream in = response.getEntity().getContent();
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // copyOf trims the last, shorter read so only received bytes are written.
                        processor.progress(Arrays.copyOf(buffer, read));
                    }
                } finally {
                    in.close();
                    processor.close();
                }
                // A body that ends early, for example 800 of 1000 bytes, is reported with
                // IOException text; the partial file stays on disk for a later Range resume.
                if (processor.file.length() != size) {
                    throw new IOException("short read: " + processor.file.length() + " of " + size + " bytes");
                }
                processor.finished();
                return;
            }
            // The error body is consumed so the connection is released before the next attempt or
            // the throw.
            discard(response);
            HttpErrorCodeHandler handler = errorHandlers.get(status);
            if (handler == null) {
                throw new HttpFileDownloadException(new HttpErrorCodeHandlerNotFound(status).getMessage()
                        + ": " + response.getStatusLine().getReasonPhrase(), status);
            }
            // RetryAfterTimePeriod decides from the response whether to retry; when it declines,
            // its reason phrase becomes the failure message.
            if (!handler.shouldRetry(response)) {
                throw new HttpFileDownloadException(handler.getReasonPhrase(), status);
            }
            // Each retried status is reported before the wait, so the client sees every server
            // error while fetch keeps going.
            processor.errorCode(status, offset > 0);
            // The wait uses the provider's own time unit, converted to ms; how long retrying lasts
            // rests on shouldRetry and the provider.
            Thread.sleep(backoff.getTimeUnit().toMillis(backoff.getNextTimeoutValue()));
        }
    }

    /**
     * A reply with no entity has nothing to drain.
     */
    private static void discard(HttpResponse response) throws IOException {
        if (response.getEntity() != null) {
            response.getEntity().consumeContent();
        }
    }

    /**
     * Writes the received data into the file and passes the events to the request's callback.
     */
    private class Processor implements DownloadProcessor {
        private final String id;
        /**
         * Also read by fetch for the resume offset and for the final length check.
         */
        private final File file;
        /**
         * Null until open; opened for each 200 or 206 reply and closed by fetch after each body.
         */
        private OutputStream out;

        Processor(String id, File file) {
            this.id = id;
            this.file = file;
        }

        /**
         * Looked up on every event rather than cached, so a callback replaced during the download
         * gets later events; a missing one throws RemoteException, which each event method logs.
         */
        IDownloadServiceCallback callback() throws RemoteException {
            IDownloadServiceCallback callback = callbacks.get(id);
            if (callback == null) {
                throw new RemoteException("no callback registered for " + id);
            }
            return callback;
        }

        void open(boolean append) throws IOException {
            // Creates missing parent directories; append is true only for a 206, so a 200
            // overwrites the file from byte 0.
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file, append);
        }

        void close() throws IOException {
            out.close();
        }

        @Override
        public void progress(byte[] data) {
            try {
                out.write(data);
                callback().progress(id);
            } catch (IOException e) {
                // Write failures are rethrown unchecked because progress declares no checked
                // exception, while a failed progress callback is only logged and the download goes
                // on.
                throw new RuntimeException(e);
            } catch (RemoteException e) {
                DownloadServiceLogger.e(TAG, "progress: " + e);
            }
        }

        /**
         * An I/O failure is reported with "IOException" in its text so that the caller retries;
         * a full disk keeps its "ENOSPC" text instead.
         */
        @Override
        public void exception(Exception e) {
            // Unwraps the IOException that progress wrapped, so a disk write failure is classed as
            // I/O.
            Throwable cause = e instanceof RuntimeException && e.getCause() != null ? e.getCause() : e;
            String text = String.valueOf(cause);
            // For example, a SocketTimeoutException becomes "IOException
            // java.net.SocketTimeoutException: ...", while text containing ENOSPC gets no prefix.
            if (cause instanceof IOException && !text.contains("ENOSPC")) {
                text = "IOException " + text;
            }
            DownloadServiceLogger.e(TAG, "download exception: " + text);
            try {
                callback().exception(id, text);
            } catch (RemoteException re) {
                DownloadServiceLogger.e(TAG, "exception: " + re);
            }
        }

        @Override
        public void failed(HttpFileDownloadException e) {
            DownloadServiceLogger.e(TAG, "download failed: " + e.getStatus() + " " + e.getMessage());
            try {
                // The HTTP status, message and the exception's sp error code are passed through
                // unchanged.
                callback().failed(id, e.getStatus(), e.getMessage(), e.getSpErrorCode());
            } catch (RemoteException re) {
                DownloadServiceLogger.e(TAG, "failed: " + re);
            }
        }

        /**
         * Sent both when fetch finds the file already complete and after a full body has been
         * written.
         */
        @Override
        public void finished() {
            DownloadServiceLogger.i(TAG, "download finished: " + file);
            try {
                callback().finished(id);
            } catch (RemoteException e) {
                DownloadServiceLogger.e(TAG, "finished: " + e);
            }
        }

        @Override
        public void errorCode(int statusCode, boolean partialContentRequest) {
            try {
                callback().errorCode(id, statusCode, true);
            } catch (RemoteException e) {
                DownloadServiceLogger.e(TAG, "errorCode: " + e);
            }
        }
    }
}
