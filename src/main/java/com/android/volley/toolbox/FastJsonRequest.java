/*
 * Sends Volley requests whose JSON reply is parsed with fastjson into a generic object and handed
 * to one ResponseCallback, which serves as both the success and the error listener. Relative URLs
 * get the main host prefixed, and every request carries a fixed set of app and device headers.
 */
package com.android.volley.toolbox;

import com.alibaba.fastjson.JSON;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.bralalin.boom.MyApplication;
import com.bralalin.util.network.ResponseCallback;
import com.peltanix.data.UserAccount;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class FastJsonRequest extends JsonRequest<Object> {
    public FastJsonRequest(int method, String url, String requestBody, ResponseCallback callback) {
        // A URL starting with "http" (which includes "https") is used as given; any other value is
        // appended to UserAccount.MAIN_HOST, so "/upload" becomes MAIN_HOST + "/upload".
        super(method, url.startsWith("http") ? url : UserAccount.MAIN_HOST + url, requestBody, callback, callback);
    }

    @Override
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
        Response<Object> result;
        try {
            // The charset comes from the Content-Type response header, falling back to
            // PROTOCOL_CHARSET when the header names none.
            String jsonString = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // The cache entry is built from the response headers, so Volley's cache follows what
            // the server sends.
            result = Response.success(JSON.parse(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map is built on every call, so these headers are the whole set.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put("platform", "android");
        headers.put("appver", MyApplication.appVersion);
        headers.put("mac", MyApplication.getMacAddress());
        headers.put("deviceId", MyApplication.getUUID());
        headers.put("channel", MyApplication.channel);

        return headers;
    }
}
