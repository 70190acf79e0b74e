/*
 * Downloads one URL into the app's external cache directory on an AsyncTask worker, streaming the
 * data into the target path plus ".tmp". Afterwards, on the UI thread, it renames that file to the
 * target on success or deletes it on error, then notifies the DownloadListener. The target path is
 * computed only in setUrl and setFileName, so setUrl must be called before download. Calling
 * setFileName before any URL is set records the name but leaves the path null. The listener and
 * totalBytes are shared between the worker and the UI-thread callbacks.
 */
package com.ksyun.mc.agoravrtc.kmc.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {

    private Context context = null;

    private String url;

    private DownloadListener listener = null;

    /**
     * Content length reported by the server, or -1 when unknown. The worker writes it, and
     * progress callbacks and getTotalBytes read it.
     */
    private int totalBytes;

    private static final String TEMP_SUFFIX = ".tmp";

    /**
     * Set by the worker just before the output file is opened. It stays null when a download on a
     * fresh instance fails earlier, so delete and rename then do nothing.
     */
    private String tempFilePath = null;
    private String fileName = null;
    private String filePath = null;


    /**
     * Milliseconds. Zero or negative values leave the connection's defaults in place.
     */
    private int readTimeout = 5000;
    private int connectTimeout = 5000;

    public FileDownloader(Context ctx) {
        this.context = ctx;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        if (this.fileName != null && url != null) {
            try {
                // The path is the canonical external cache directory plus "/" plus the name. An
                // IOException is printed and leaves filePath unchanged.
                this.filePath = context.getExternalCacheDir().getCanonicalPath() + "/" + this.fileName;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setUrl(String url) {
        this.url = url;

        // A name set earlier wins. Otherwise the name comes from the URL's last segment, which may
        // be the empty string.
        if (fileName == null)
            fileName = resolveFileName(this.url);

        if (fileName != null && url != null) {
            try {
                this.filePath = context.getExternalCacheDir().getCanonicalPath() + "/" + fileName;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call starts a new task. The listener is stored on the outer object, so a second
     * download replaces the listener of one still running.
     */
    public void download(DownloadListener listener) {
        this.listener = listener;
        DownloadTask task = new DownloadTask(context);
        task.execute(url);
    }

    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private PowerManager.WakeLock wakeLock;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            if (listener != null)
                listener.onProgress(progress[0], totalBytes);
        }

        @Override
        protected void onPostExecute(String result) {
            // A non-null result is the error text from downloadToFile, and null means success.
            // When the task is cancelled, AsyncTask calls onCancelled instead, so neither branch
            // runs.
            if (result != null) {
                if (listener != null) {
                    listener.onError(1, result);
                }
                deleteTempFile();
            } else {
                renameTempFile();
                if (listener != null) {
                    listener.onComplete(getFilePath());
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return downloadToFile(params);
        }

        protected String downloadToFile(String... params) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();

                if (connectTimeout > 0) {
                    connection.setConnectTimeout(connectTimeout);
                }
                if (readTimeout > 0) {
                    connection.setReadTimeout(readTimeout);
                }

                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                totalBytes = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                // Writing to a separate .tmp file keeps a partial download away from the final
                // path until onPostExecute renames it.
                tempFilePath = filePath + TEMP_SUFFIX;
                output = new FileOutputStream(tempFilePath);

                byte data[] = new byte[4096];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    // total is a long so that total * 100 does not overflow an int. For example,
                    // 2048 of 8192 bytes publishes 25.
                    total += count;
                    // publishing the progress....
                    if (totalBytes > 0) // only if total length is known
                        publishProgress((int) (total * 100 / totalBytes));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception becomes its toString text, which onPostExecute reports through
                // onError with type 1.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }


    }

    public interface DownloadListener {
        void onProgress(float progress, int total);

        void onError(int type, String error);

        void onComplete(String path);
    }

    public String getFilePath() {
        return filePath;
    }

    public int getTotalBytes() {
        return totalBytes;
    }

    // resolve file name from url
    private static final int MAX_EXT_LENGTH = 8;

    private String resolveFileName(String path) {
        if (fileName != null)
            return fileName;
        else
            return parseFileName(path);
    }

    /**
     * Returns the text after the last slash only when a dot follows that slash with at most eight
     * characters after it. For example, ".../clip.mp4" gives "clip.mp4", while ".../clip" or a
     * nine-character extension gives "".
     */
    private String parseFileName(String path) {
        int dotIndex = path.lastIndexOf('.');
        int slashIndex = path.lastIndexOf('/');

        if (dotIndex != -1 && dotIndex > slashIndex
                && dotIndex + 2 + MAX_EXT_LENGTH > path.length()) {
            return path.substring(slashIndex + 1, path.length());
        } else
            return "";
    }

    // for junk files, just delete them
    private void deleteTempFile() {
        // Removes the partial data left behind by a failed download.
        if (tempFilePath != null) {
            File file = new File(tempFilePath);
            if (file.exists())
                file.delete();
        }
    }

    private void renameTempFile() {
        if (tempFilePath != null) {
            File temp_file = new File(tempFilePath);
            File file = new File(filePath);
            if (temp_file.exists())
                temp_file.renameTo(file);
        }
    }

    private boolean isTempFile(File file) {
        return file.getName().endsWith(TEMP_SUFFIX);
    }


}
