/*
 * Runs one HTTP or HTTPS GET on an AsyncTask worker thread and passes the status code and body
 * text to a listener. The caller sets optional timeouts and extra host names, then executes the
 * task with the URL. doInBackground picks the plain or TLS path by the URL prefix, and both paths
 * read the body through getStringFromInputStream and report through deliverResponse. Any
 * exception, including a failed read, is reported as RESPONSE_PARSE_ERROR with a null body.
 */
package com.ksyun.mc.agoravrtc;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class KMCHttpRequest extends AsyncTask<String, Void, Void> {
    private static final String TAG = "KMCHttpRequest";
    private static final boolean VERBOSE = false;
    /**
     * Lies above the HTTP status range, so a listener can tell a local failure from a server
     * reply.
     */
    public static final int RESPONSE_PARSE_ERROR = 600;

    public interface HttpResponseListener {
        void onResponse(int errorCode, String value);
    }

    private HttpResponseListener mOnHttpResponse;
    /**
     * Zero or negative leaves the connection's own read timeout in place; positive values are
     * milliseconds passed to setReadTimeout.
     */
    private int mTimeout = 0;
    private int mConnectTimeout = 0;
    /**
     * Read by the hostname verifier during the TLS handshake on the worker thread, so names should
     * be added before the task is executed.
     */
    private List<String> mHostNames;

    public KMCHttpRequest(HttpResponseListener onHttpResponse) {
        mHostNames = new LinkedList<String>();
        mOnHttpResponse = onHttpResponse;
    }

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    public void setConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    public void addHostName(String host) {
        // Duplicates are ignored after a linear scan of the list.
        if (!mHostNames.contains(host)) {
            mHostNames.add(host);
        }
    }

    public void release() {
        mOnHttpResponse = null;
    }

    // a reply that comes after release() is dropped
    private void deliverResponse(int code, String value) {
        // Copied to a local so a release() on another thread between the null check and the call
        // cannot cause a NullPointerException. The listener is called on the worker thread, not
        // the UI thread.
        HttpResponseListener listener = mOnHttpResponse;
        if (listener != null) {
            listener.onResponse(code, value);
        }
    }

    @Override
    protected Void doInBackground(String... resource) {
        if (resource[0].startsWith("https")) {
            performHttpsRequst(resource[0]);
        } else {
            performHttpRequst(resource[0]);
        }

        return null;
    }

    private void performHttpRequst(String ks3Resource) {
        HttpURLConnection httpConn = null;

        try {
            URL url = new URL(ks3Resource);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod("GET");
            if (mConnectTimeout > 0) {
                httpConn.setConnectTimeout(mConnectTimeout);
            }
            if (mTimeout > 0) {
                httpConn.setReadTimeout(mTimeout);
            }

            String stringVal;

            int responseCode = httpConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = httpConn.getInputStream();
                stringVal = getStringFromInputStream(in);
                deliverResponse(responseCode, stringVal);
            } else {
                // For a code other than 200 the error stream is read. If the server sent no body,
                // that stream is null, read throws a NullPointerException, and the catch reports
                // RESPONSE_PARSE_ERROR.
                InputStream in = httpConn.getErrorStream();
                stringVal = getStringFromInputStream(in);
                deliverResponse(responseCode, stringVal);
            }
        } catch (Exception e) {
            deliverResponse(RESPONSE_PARSE_ERROR, null);
            e.printStackTrace();
        } finally {
            if (httpConn != null) {
                // The finally block runs on every path, including after an exception, so the
                // connection is always disconnected.
                httpConn.disconnect();
            }
        }
    }

    private void performHttpsRequst(String ks3Resource) {
        HttpsURLConnection httpConn = null;

        try {
            URL url = new URL(ks3Resource);

            // the KS3 hosts and any added host names skip hostname checking
            HostnameVerifier allHostsValid = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {

                    if ("ks3.ksyun.com".equals(hostname) || "ks3-cn-beijing.ksyun.com".equals(hostname)
                            || otherHostName(hostname)) {
                        return true;
                    } else {
                        HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                        return hv.verify(hostname, session);
                    }
                }
            };

            httpConn = (HttpsURLConnection) url.openConnection();
            // Set before getResponseCode, which is the call that opens the connection and performs
            // the handshake.
            httpConn.setHostnameVerifier(allHostsValid);
            httpConn.setRequestMethod("GET");
            if (mConnectTimeout > 0) {
                httpConn.setConnectTimeout(mConnectTimeout);
            }
            if (mTimeout > 0) {
                httpConn.setReadTimeout(mTimeout);
            }

            String stringVal;

            int responseCode = httpConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = httpConn.getInputStream();
                stringVal = getStringFromInputStream(in);
                deliverResponse(responseCode, stringVal);
            } else {
                InputStream in = httpConn.getErrorStream();
                stringVal = getStringFromInputStream(in);
                deliverResponse(responseCode, stringVal);
            }
        } catch (Exception e) {
            deliverResponse(RESPONSE_PARSE_ERROR, null);
            e.printStackTrace();
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
    }

    public String getStringFromInputStream(InputStream in)
    {
        ByteArrayOutputStream bos;

        try {
            bos = new ByteArrayOutputStream();
            byte tmp[] = new byte[1024];
            int len;

            // Copies in 1024-byte chunks until read returns -1 at end of stream. An empty body
            // yields an empty string.
            while ((len = in.read(tmp)) != -1) {
                bos.write(tmp, 0, len);
            }
            in.close();
            // Decodes with the platform default charset and ignores any charset named in the
            // response headers.
            String stringVal = bos.toString();
            bos.close();

            return stringVal;
        } catch (IOException e) {
            // passed on unchecked so the caller reports the failure
            throw KMCHttpRequest.<RuntimeException>rethrowUnchecked(e);
        }
    }

    public boolean otherHostName(String hostname) {
        return mHostNames.contains(hostname);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original checked exception propagates unchanged.
        // Because the caller infers T as RuntimeException, the code compiles without a throws
        // clause. The method never returns normally.
        throw (T) thrown;
    }
}
