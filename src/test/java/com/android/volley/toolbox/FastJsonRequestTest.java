/*
 * Checks FastJsonRequest without a request queue by calling getUrl, getHeaders and
 * parseNetworkResponse directly. A path is joined to UserAccount.MAIN_HOST, while a full URL is
 * kept as given. A request carries platform, version, channel and device-id headers. A response
 * body is decoded with the charset its Content-Type names before it is parsed as JSON.
 */
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bralalin.boom.MyApplication;
import com.bralalin.util.JsonUtils;
import com.bralalin.util.network.ResponseCallback;
import com.peltanix.data.UserAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The requests that the start and the set screen send: host prefix, headers and body. */
@RunWith(RobolectricTestRunner.class)
public class FastJsonRequestTest {
    /**
     * A callback that does nothing: the test calls the request's methods itself, so no response is
     * ever delivered to it.
     */
    final ResponseCallback callback = new ResponseCallback() {
        @Override
        public void onReceiveResponse(Object response) {
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };

    @Test
    public void hostHeadersAndBody() throws Exception {
        // Port 9 on the loopback address; nothing is sent here, because the host only has to
        // appear as the URL prefix.
        UserAccount.MAIN_HOST = "http://127.0.0.1:9";
        assertEquals("http://127.0.0.1:9/meta", new FastJsonRequest(Request.Method.GET, "/meta", null, callback).getUrl());
        // A URL that already has a scheme is kept as it is rather than being prefixed with the
        // host.
        assertEquals("https://other.example/x", new FastJsonRequest(Request.Method.GET, "https://other.example/x", null, callback).getUrl());

        FastJsonRequest request = new FastJsonRequest(Request.Method.GET, "/time/list", null, callback);
        Map<String, String> headers = request.getHeaders();
        assertEquals("android", headers.get("platform"));
        assertEquals("1.0.3", headers.get("appver"));
        assertEquals("_360", headers.get("channel"));
        assertEquals(MyApplication.getUUID(), headers.get("deviceId"));
        // The equality above would also hold if both sides were null, so this makes sure a device
        // id exists.
        assertNotNull(MyApplication.getUUID());

        // The body is GBK bytes and the header names GBK, so the Chinese character only survives
        // if the charset from Content-Type is used for decoding.
        byte[] body = "{\"data\":{\"str\":\"1990年\"}}".getBytes(Charset.forName("GBK"));
        Object parsed = request.parseNetworkResponse(new NetworkResponse(body,
                Collections.singletonMap("Content-Type", "application/json; charset=GBK"))).result;
        assertEquals("1990年", JsonUtils.getString(JsonUtils.getObject(parsed, "data"), "str", null));
    }
}
