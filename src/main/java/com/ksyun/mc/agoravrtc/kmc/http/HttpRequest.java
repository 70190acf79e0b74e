/*
 * Runs a single GET per instance as an AsyncTask. The URL's scheme prefix picks the HTTPS or the
 * plain HTTP path, the body (or the error body for non-200 codes) is read into a string, and the
 * callback gets the status code and that text. Any exception is reported as NETWORK_ERROR with a
 * null body. The callback runs on the worker thread inside doInBackground, not on the UI thread.
 * cancelRequest clears the callback, so responses arriving after it are dropped.
 */
package com.ksyun.mc.agoravrtc.kmc.http;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import lombok.SneakyThrows;

public class HttpRequest extends AsyncTask<String, Void, Void> {

    /**
     * A pseudo status outside the HTTP range, always paired with a null body, used when the
     * request throws.
     */
    public static final int NETWORK_ERROR = 600;

    public interface ResponseCallback {
        void onResponse(int code, String response);
    }

    private int readTimeout = 5000;

    private int connectTimeout = 5000;

    private ResponseCallback listener;

    private List<String> allowedHosts = new LinkedList<>();

    private static final String TAG = "KMCHttpRequest";

    private static final boolean DEBUG = false;

    public HttpRequest(ResponseCallback listener) {
        this.listener = listener;
        allowedHosts.add("storage.vendor.example");
        allowedHosts.add("storage-north.vendor.example");
        allowedHosts.add("license.vendor.example");
        allowedHosts.add("license-staging.vendor.example");
    }

    public void setReadTimeout(int timeout) {
        this.readTimeout = timeout;
    }

    public void setConnectTimeout(int timeout) {
        this.connectTimeout = timeout;
    }

    public void addAllowedHost(String host) {
        if (!allowedHosts.contains(host)) {
            allowedHosts.add(host);
        }
    }

    protected Void fetch(String... params) {
        // Any URL starting with "https" takes the TLS path. Everything else, including malformed
        // URLs, goes to requestHttp, whose URL constructor then throws into NETWORK_ERROR.
        if (params[0].startsWith("https")) {
            requestHttps(params[0]);
        } else {
            requestHttp(params[0]);
        }
        return null;
    }

    /**
     * Nulling the listener before cancel(true) makes every later listener check skip the callback,
     * even if the worker is already past its isCancelled checks.
     */
    public void cancelRequest() {
        listener = null;
        cancel(true);
    }

    private void requestHttp(String url) {
        URL requestURL;
        int responseCode;
        HttpURLConnection urlConnection = null;

        try {
            requestURL = new URL(url);

            if (isCancelled()) {
                return;
            }

            urlConnection = (HttpURLConnection) requestURL.openConnection();
            urlConnection.setRequestMethod("GET");
            if (connectTimeout > 0) {
                urlConnection.setConnectTimeout(connectTimeout);
            }
            if (readTimeout > 0) {
                urlConnection.setReadTimeout(readTimeout);
            }
            // Asks the server to close the connection after the response rather than keep it
            // alive.
            urlConnection.setRequestProperty("Connection", "Close");
            responseCode = urlConnection.getResponseCode();

            if (isCancelled()) {
                return;
            }

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String response = readStream(urlConnection.getInputStream());
                if (listener != null) {
                    listener.onResponse(responseCode, response);
                }
            } else {
                // getErrorStream can return null when there is no error body. readStream then
                // throws, and the catch reports NETWORK_ERROR instead of the real code.
                String response = readStream(urlConnection.getErrorStream());
                if (listener != null) {
                    listener.onResponse(responseCode, response);
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onResponse(NETWORK_ERROR, null);
            }
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private void requestHttps(String url) {
        URL requestURL;
        int responseCode = 0;
        HttpsURLConnection urlConnection = null;

        try {
            requestURL = new URL(url);
            SSLContext sslCtx = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm()
            );

            // A null KeyStore makes the factory use the platform's default trusted certificates,
            // so server certificates are checked against the system store.
            trustManagerFactory.init((KeyStore) null);
            sslCtx.init(null, trustManagerFactory.getTrustManagers(), null);
            // send request
            if (isCancelled()) {
                return;
            }
            urlConnection = (HttpsURLConnection) requestURL.openConnection();
            urlConnection.setSSLSocketFactory(sslCtx.getSocketFactory());
            urlConnection.setRequestProperty("Connection", "Close");
            urlConnection.setHostnameVerifier(new HostVerifier(this));
            urlConnection.setRequestMethod("GET");
            if (connectTimeout > 0) {
                urlConnection.setConnectTimeout(connectTimeout);
            }
            if (readTimeout > 0) {
                urlConnection.setReadTimeout(readTimeout);
            }

            responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String response = readStream(urlConnection.getInputStream());
                if (listener != null) {
                    listener.onResponse(responseCode, response);
                }
            } else {
                String response = readStream(urlConnection.getErrorStream());
                if (listener != null) {
                    listener.onResponse(responseCode, response);
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onResponse(NETWORK_ERROR, null);
            }
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @SneakyThrows
    public String readStream(InputStream inputStream) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int i;
        while ((i = inputStream.read(buffer)) != -1) {
            bo.write(buffer, 0, i);
        }
        inputStream.close();
        String result = bo.toString();
        bo.close();
        return result;
    }

    /**
     * Returns true when any registered entry contains host as a substring, so both a full entry
     * and any fragment of one match.
     */
    public boolean isHostAllowed(String host) {
        for (String s : allowedHosts) {
            if (s.contains(host)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Void doInBackground(String... strings) {
        return fetch(strings);
    }

    /**
     * Delegates each check to the platform default verifier, so the certificate must match the
     * requested host name.
     */
    static class HostVerifier implements HostnameVerifier {

        private WeakReference<HttpRequest> ownerRef;

        HostVerifier(HttpRequest owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public boolean verify(String host, SSLSession sslSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSession);
        }
    }
}
