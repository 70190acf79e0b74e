/*
 * Checks how AuthResponseHandler turns an HTTP status and body into onSuccess or onFailure with a
 * numeric error type, by calling onResponse directly with no network. A recording subclass keeps
 * the outcome as one string, so each case is a single equality check.
 */
package com.ksyun.mc.agoravrtc.kmc.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthResponseHandlerTest {

    /** Records what the handler made of a reply, as "ok:body" or "code:data". */
    static class Outcome extends AuthResponseHandler {
        /**
         * volatile so that a result written on another thread is seen by the thread that reads it.
         */
        volatile String result;

        @Override
        protected void onSuccess(String json) {
            result = "ok:" + json;
        }

        @Override
        protected void onFailure(int errorType, String errorData) {
            result = errorType + ":" + errorData;
        }
    }

    /**
     * onResponse runs synchronously here, so result is already set when it returns, or still null
     * if neither callback ran.
     */
    private static String handle(int code, String body) {
        Outcome outcome = new Outcome();
        outcome.onResponse(code, body);
        return outcome.result;
    }

    /**
     * Builds the body shape the handler reads its code from, for example
     * {"Error":{"Code":"InvalidToken"}}.
     */
    private static String error(String code) {
        return "{\"Error\":{\"Code\":\"" + code + "\"}}";
    }

    @Test
    public void repliesMapToSuccessOrErrorCodes() {
        assertEquals("ok:{}", handle(200, "{}"));
        // A 200 with a null body counts as a failure (1006), not as a success with null.
        assertEquals("1006:response is null", handle(200, null));
        assertEquals("1009:network error", handle(HttpRequest.NETWORK_ERROR, "x"));
        // The error type follows the Code in the body; each Code is shown with the status it would
        // arrive with.
        assertEquals("1003:InvalidToken", handle(403, error("InvalidToken")));
        assertEquals("1002:TokenNotMatch", handle(403, error("TokenNotMatch")));
        assertEquals("1007:ServiceTimeout", handle(500, error("ServiceTimeout")));
        assertEquals("1008:ServiceException", handle(500, error("ServiceException")));
        assertEquals("1001:InvalidParameters", handle(400, error("InvalidParameters")));
        // An unknown Code falls back to 1004 with the handler's own text, as do bodies that are
        // not JSON or have no Error.Code.
        assertEquals("1004:AUTH_ERROR_KMCS_ERROR_UNKONWN", handle(400, error("Other")));
        assertEquals("1004:error json parse error", handle(400, "not json"));
        assertEquals("1004:error json parse error", handle(400, "{}"));
    }
}
