/*
 * Turns the status code and body that HttpRequest delivers into either onSuccess with the raw body
 * or onFailure with a numeric error type, and subclasses supply both callbacks. The null body is
 * checked first, so HttpRequest's NETWORK_ERROR (600), which always comes with a null body,
 * reports 1006 rather than 1009.
 */
package com.ksyun.mc.agoravrtc.kmc.http;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AuthResponseHandler implements HttpRequest.ResponseCallback {

    protected abstract void onSuccess(String json);
    protected abstract void onFailure(int errorType, String errorData);

    @Override
    public void onResponse(int code, String result) {
        if (result == null) {
            onFailure(1006, "response is null");
            return;
        }

        if (code == 200) {
            // HTTP code 200, SUCCESS
            onSuccess(result);
        } else {
            // Codes above 500 skip body parsing, while 500 itself falls through to the JSON
            // parsing below.
            if (code > 500) {
                onFailure(1009, "network error");
                return;
            }
            // other error codes carry a JSON error body, parse it
            try {
                // parse error json
                JSONObject json = new JSONObject(result);
                // getJSONObject and getString throw JSONException when the key is missing, so a
                // body without Error.Code ends in the catch with 1004. For example, a 401 with
                // {"Error":{"Code":"TokenNotMatch"}} gives onFailure(1002).
                JSONObject error = json.getJSONObject("Error");
                if (error != null) {
                    String ecode = error.getString("Code");
                    if (ecode.equals("InvalidToken")) {
                        onFailure(1003, "InvalidToken");
                    } else if (ecode.equals("TokenNotMatch")) {
                        onFailure(1002, "TokenNotMatch");
                    } else if (ecode.equals("ServiceTimeout")) {
                        onFailure(1007, "ServiceTimeout");
                    } else if (ecode.equals("ServiceException")) {
                        onFailure(1008, "ServiceException");
                    } else if (ecode.equals("InvalidParameters")) {
                        onFailure(1001, "InvalidParameters");
                    } else {
                        onFailure(1004, "AUTH_ERROR_KMCS_ERROR_UNKONWN");
                    }
                } else {
                    Log.e("IKMCAuthorize", "HTTP error null");
                    onFailure(1004, "HTTP error null");
                }
            }catch (JSONException e) {
                onFailure(1004, "error json parse error");
            }
        }
    }
}
