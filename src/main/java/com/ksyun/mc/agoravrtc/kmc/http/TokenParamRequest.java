/*
 * Builds a license-service GET query like GetAuthInfoRequest, but takes the package name from the
 * Context and inserts caller-supplied key/value pairs between Token and Version in the map's
 * iteration order. A null map adds none. Keys and values are appended as given, and the request
 * runs on the inherited AsyncTask.
 */
package com.ksyun.mc.agoravrtc.kmc.http;

import android.content.Context;

import java.util.Map;

public class TokenParamRequest extends HttpRequest{
    public TokenParamRequest(ResponseCallback listener) {
        super(listener);
    }

    public void requestWithParams(Context ctx,
                                  String token,
                                  Map<String, String> params) {
        StringBuilder url = new StringBuilder();
        url.append("https://license.vendor.example/");
        url.append("?" + "PackageName").append("=").append(ctx.getPackageName());
        url.append("&" + "Token").append("=").append(token);
        if (params != null) {
            for (String key : params.keySet()) {
                url.append("&" + key + "=" + params.get(key));
            }
        }

        url.append("&" + "Version").append("=").append("2017-05-31");
        url.append("&" + "OS").append("=").append("Android");
        execute(url.toString());
    }
}
