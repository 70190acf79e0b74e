/*
 * Builds a GET query for the license service carrying the package name, token and module plus
 * fixed Action, Version and OS values, then starts the inherited AsyncTask with it. The answer
 * reaches the callback given to the constructor. Values are appended as given, without URL
 * encoding.
 */
package com.ksyun.mc.agoravrtc.kmc.http;

public class GetAuthInfoRequest extends HttpRequest {

    public GetAuthInfoRequest(ResponseCallback listener) {
        super(listener);
    }

    public void requestAuthInfo(String mPackageName, String token, String module) {
        StringBuilder url = new StringBuilder();
        url.append("https://license.vendor.example/");
        url.append("?" + "PackageName").append("=").append(mPackageName);
        url.append("&" + "Token").append("=").append(token);
        url.append("&" + "Action").append("=").append("GetAuthInfo");
        url.append("&" + "Version").append("=").append("2017-05-31");
        url.append("&" + "OS").append("=").append("Android");
        url.append("&" + "Module").append("=").append(module);
        execute(url.toString());
    }
}
