/*
 * Gives each screen its own Volley queue plus helpers that build FastJsonRequest GET and POST
 * calls. Requests with a tag can later be cancelled as a group through cancelRequest.
 */
package com.bralalin.boom;

import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.FastJsonRequest;
import com.android.volley.toolbox.Volley;
import com.bralalin.util.network.ResponseCallback;

import java.util.Map;

public abstract class BaseHttpActivity extends BaseActivity {
    protected RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The queue must exist before super.onCreate, because that call runs onInitView, where
        // subclasses may already start requests.
        requestQueue = Volley.newRequestQueue(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each screen has its own queue: its dispatcher threads end with it.
        requestQueue.stop();
    }

    protected void addGetRequest(String url, ResponseCallback callback, Object tag) {
        FastJsonRequest request = new FastJsonRequest(Request.Method.GET, url, null, callback);
        if (tag != null) {
            request.setTag(tag);
        }
        requestQueue.add(request);
    }

    protected void addPostRequest(String url, Map<String, Object> data, ResponseCallback callback, Object tag) {
        // The map is serialized with fastjson and sent as the JSON body.
        FastJsonRequest request = new FastJsonRequest(Request.Method.POST, url, JSON.toJSONString(data), callback);
        if (tag != null) {
            request.setTag(tag);
        }
        requestQueue.add(request);
    }

    protected void cancelRequest(Object tag) {
        // Only requests added with this same non-null tag are cancelled; Volley rejects a null tag
        // here.
        requestQueue.cancelAll(tag);
    }
}
