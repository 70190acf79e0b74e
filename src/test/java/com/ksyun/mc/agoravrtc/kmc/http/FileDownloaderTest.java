/*
 * Runs FileDownloader against LocalServer and records its listener callbacks to check where the
 * file lands, what is reported and that no .tmp file is left behind. Each download is started and
 * then waited on with LocalServer.idleUntil, which pumps the main looper until onError or
 * onComplete has fired. The last test checks only how getFilePath is formed: the external cache
 * directory plus either the URL's last segment or a name that was set.
 */
package com.ksyun.mc.agoravrtc.kmc.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private final LocalServer server = new LocalServer();
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Declares the IOException that the LocalServer field initialiser can throw.
     */
    public FileDownloaderTest() throws Exception {
    }

    @After
    public void tearDown() {
        // Stops the server so each test's port and threads are released.
        server.stop();
    }

    private static class Events implements FileDownloader.DownloadListener {
        /**
         * -1 marks that onProgress never ran.
         */
        float progress = -1;
        int total;
        String error;
        String path;
        boolean fileThere;
        byte[] content;

        @Override
        public void onProgress(float progress, int total) {
            this.progress = progress;
            this.total = total;
        }

        @Override
        public void onError(int type, String error) {
            this.error = type + ":" + error;
        }

        @Override
        public void onComplete(String path) {
            this.path = path;
            try {
                // The file is read inside the callback, so the assertions prove it was complete
                // and in place when its path was reported.
                content = Files.readAllBytes(new File(path).toPath());
                fileThere = true;
            } catch (Exception ignored) {
                fileThere = false;
            }
        }
    }

    /**
     * The read timeout is passed through so that a test can make the stalled route time out. Waits
     * for either terminal callback and fails after 10 s.
     */
    private Events download(String path, int readTimeout) {
        FileDownloader downloader = new FileDownloader(ctx);
        downloader.setUrl(server.url(path));
        downloader.setReadTimeout(readTimeout);
        Events events = new Events();
        downloader.download(events);
        LocalServer.idleUntil(() -> events.error != null || events.path != null);
        return events;
    }

    private String[] tempFiles() {
        // In-progress downloads show up as .tmp files in the cache directory, so an empty list
        // means the downloader removed its temporary file.
        return ctx.getExternalCacheDir().list((dir, name) -> name.endsWith(".tmp"));
    }

    @Test
    public void downloadSavesTheFileBeforeReportingItsPath() throws Exception {
        Events events = download("/file.bin", 5000);
        // The last progress reported is 100, a percentage, and total is the 40000-byte length of
        // the body.
        assertEquals(100f, events.progress, 0f);
        assertEquals(LocalServer.FILE.length, events.total);
        assertEquals(ctx.getExternalCacheDir().getCanonicalPath() + "/file.bin", events.path);
        assertTrue(events.fileThere);
        assertArrayEquals(LocalServer.FILE, events.content);
        assertEquals(0, tempFiles().length);

        // A null listener must not stop the download, so success is seen only by the file
        // appearing at getFilePath.
        FileDownloader noListener = new FileDownloader(ctx);
        noListener.setUrl(server.url("/file.bin"));
        noListener.setFileName("no-listener.bin");
        noListener.download(null);
        LocalServer.idleUntil(() -> new File(noListener.getFilePath()).isFile());
    }

    @Test
    public void failedDownloadReportsErrorAndRemovesTheTempFile() {
        assertEquals("1:Server returned HTTP 404 Not Found", download("/missing.bin", 5000).error);

        // /stall.bin sends 100 bytes and then pauses for 1.5 s, longer than the 300 ms read
        // timeout. The read fails with SocketTimeoutException, which is reported as type 1.
        Events stalled = download("/stall.bin", 300);
        assertTrue(stalled.error, stalled.error.startsWith("1:java.net.SocketTimeoutException"));
        assertEquals(0, tempFiles().length);
    }

    @Test
    public void fileNameComesFromTheUrlUnlessSet() throws Exception {
        String cache = ctx.getExternalCacheDir().getCanonicalPath();
        FileDownloader fromUrl = new FileDownloader(ctx);
        fromUrl.setUrl("http://host/a/b.apk");
        assertEquals(cache + "/b.apk", fromUrl.getFilePath());
        fromUrl.setFileName("renamed.apk");
        assertEquals(cache + "/renamed.apk", fromUrl.getFilePath());

        // The order of the setters does not matter: a set name wins over the URL's.
        FileDownloader named = new FileDownloader(ctx);
        named.setFileName("given.bin");
        named.setUrl("http://host/a/b.apk");
        assertEquals(cache + "/given.bin", named.getFilePath());

        FileDownloader noExtension = new FileDownloader(ctx);
        noExtension.setUrl("http://host/a/b");
        // With no extension in the last segment no name is taken, which leaves only the cache
        // directory and a trailing slash. That path is not a file.
        assertEquals(cache + "/", noExtension.getFilePath());
        assertFalse(new File(noExtension.getFilePath()).isFile());
    }
}
