/*
 * Runs HttpRequest and KMCHttpRequest through the same cases, both reporting to a
 * LocalServer.Reply. Each request runs as an AsyncTask, and the test blocks on get for up to 10 s.
 * The cases cover a 200, a 404 with its body, a refused connection, dropping a reply that is still
 * waiting on /slow, and HttpRequest's host allow list.
 */
package com.ksyun.mc.agoravrtc.kmc.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.ksyun.mc.agoravrtc.KMCHttpRequest;
import com.ksyun.mc.agoravrtc.kmc.http.LocalServer.Reply;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

/** Both clients over http. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    private final LocalServer server = new LocalServer();

    /**
     * Declares the IOException that the LocalServer field initialiser can throw.
     */
    public HttpRequestTest() throws Exception {
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * get throws TimeoutException after 10 s, which fails the test instead of hanging it.
     */
    private static Reply fetch(String url, boolean kmc) throws Exception {
        Reply reply = new Reply();
        if (kmc) {
            new KMCHttpRequest(reply).execute(url).get(10, TimeUnit.SECONDS);
        } else {
            new HttpRequest(reply).execute(url).get(10, TimeUnit.SECONDS);
        }
        return reply;
    }

    @Test
    public void fetchGivesCodeAndBodyOrNetworkError() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, so a later connect to that port is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        for (boolean kmc : new boolean[] {false, true}) {
            Reply ok = fetch(server.url("/ok"), kmc);
            assertEquals(200, ok.code);
            // The /ok route echoes its own path as the body.
            assertEquals("/ok", ok.body);

            Reply missing = fetch(server.url("/missing"), kmc);
            assertEquals(404, missing.code);
            assertEquals("not here", missing.body);

            // HttpRequest.NETWORK_ERROR and KMCHttpRequest.RESPONSE_PARSE_ERROR are both 600
            Reply refused = fetch("http://127.0.0.1:" + closedPort + "/", kmc);
            assertEquals(HttpRequest.NETWORK_ERROR, refused.code);
            assertNull(refused.body);
        }
    }

    @Test
    public void cancelRequestDropsTheReplyInFlight() throws Exception {
        Reply reply = new Reply();
        HttpRequest request = new HttpRequest(reply);
        request.execute(server.url("/slow"));
        // /slow answers after 1.5 s, so cancelling at about 300 ms falls inside that wait.
        Thread.sleep(300);
        request.cancelRequest();

        // After a cancel, AsyncTask reaches FINISHED through onCancelled rather than
        // onPostExecute, so zero calls shows that the reply was dropped.
        LocalServer.idleUntil(() -> request.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(request.isCancelled());
        assertEquals(0, reply.calls);
    }

    @Test
    public void hostIsAllowedWhenARegisteredHostContainsIt() {
        HttpRequest request = new HttpRequest(new Reply());
        // A host is allowed when a registered host contains it as a substring. Short names like
        // "license" pass this way, and adding cdn.example.org admits example.org.
        assertTrue(request.isHostAllowed("license"));
        assertTrue(request.isHostAllowed("storage-north.vendor.example"));
        assertFalse(request.isHostAllowed("example.org"));

        request.addAllowedHost("cdn.example.org");
        assertTrue(request.isHostAllowed("example.org"));
    }

    @Test
    public void kmcReleaseDropsTheReplyInFlight() throws Exception {
        Reply reply = new Reply();
        KMCHttpRequest request = new KMCHttpRequest(reply);
        request.execute(server.url("/slow"));
        request.release();
        // get returns once the background work ends, so zero calls shows that release kept the
        // reply from reaching the listener.
        request.get(10, TimeUnit.SECONDS);
        assertEquals(0, reply.calls);
    }
}
