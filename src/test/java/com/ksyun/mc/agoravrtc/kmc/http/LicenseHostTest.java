package com.ksyun.mc.agoravrtc.kmc.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ksyun.mc.agoravrtc.KMCHttpRequest;
import com.ksyun.mc.agoravrtc.kmc.http.LocalServer.Reply;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.LicenseServer;

/** The https jobs, against the licence-host stand-in on 127.0.0.1:443. */
@RunWith(RobolectricTestRunner.class)
public class LicenseHostTest {

    /**
     * The body the server sends, with status 403, whenever PackageName and Token are both
     * non-empty.
     */
    private static final String REFUSED = "{\"Error\":{\"Code\":\"InvalidToken\"}}";

    private static LicenseServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Static because the port can be bound only once, so one server serves every test in the
        // class.
        server = new LicenseServer(443);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static String lastRequest() {
        // Reads the newest entry of a synchronized list that server threads append to. It throws
        // if nothing has been received yet.
        return server.requests.get(server.requests.size() - 1);
    }

    private static AuthResponseHandlerTest.Outcome requestAuthInfo(String token) throws Exception {
        AuthResponseHandlerTest.Outcome outcome = new AuthResponseHandlerTest.Outcome();
        GetAuthInfoRequest request = new GetAuthInfoRequest(outcome);
        // requestAuthInfo starts the request itself, and get then waits up to 10 s for it to
        // finish.
        request.requestAuthInfo("com.example.app", token, "beauty");
        request.get(10, TimeUnit.SECONDS);
        return outcome;
    }

    @Test
    public void requestAuthInfoSendsTheQueryAndHandsOnTheReply() throws Exception {
        assertEquals("1003:InvalidToken", requestAuthInfo("tok123").result);
        assertEquals("/?PackageName=com.example.app&Token=tok123&Action=GetAuthInfo"
                + "&Version=2017-05-31&OS=Android&Module=beauty", lastRequest());

        // An empty token makes the server answer 400 InvalidParameters, which maps to 1001.
        assertEquals("1001:InvalidParameters", requestAuthInfo("").result);
    }

    @Test
    public void requestWithParamsPutsTheCallersPairsBetweenTokenAndVersion() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // LinkedHashMap keeps insertion order, and the expected query depends on it: the pairs
        // appear in the order they were put, after Token and before Version.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Module", "beauty");
        params.put("Action", "Query");
        Reply reply = new Reply();
        TokenParamRequest request = new TokenParamRequest(reply);
        request.requestWithParams(ctx, "tok123", params);
        request.get(10, TimeUnit.SECONDS);
        assertEquals("/?PackageName=" + ctx.getPackageName()
                + "&Token=tok123&Module=beauty&Action=Query&Version=2017-05-31&OS=Android", lastRequest());
        assertEquals(403, reply.code);
        assertEquals(REFUSED, reply.body);

        request = new TokenParamRequest(reply);
        // A null map adds no pairs and does not fail.
        request.requestWithParams(ctx, "tok123", null);
        request.get(10, TimeUnit.SECONDS);
        assertEquals("/?PackageName=" + ctx.getPackageName()
                + "&Token=tok123&Version=2017-05-31&OS=Android", lastRequest());
    }

    private static Reply kmcRequest(String host) throws Exception {
        Reply reply = new Reply();
        KMCHttpRequest request = new KMCHttpRequest(reply);
        // null means no extra host name is added.
        if (host != null) {
            request.addHostName(host);
        }
        request.execute("https://127.0.0.1/?PackageName=a&Token=b").get(10, TimeUnit.SECONDS);
        return reply;
    }

    @Test
    public void kmcRequestAcceptsAnAddedHostWhoseCertificateNamesAnother() throws Exception {
        Reply rejected = kmcRequest(null);
        assertEquals(KMCHttpRequest.RESPONSE_PARSE_ERROR, rejected.code);
        assertNull(rejected.body);

        Reply accepted = kmcRequest("127.0.0.1");
        assertEquals(403, accepted.code);
        assertEquals(REFUSED, accepted.body);
    }
}
