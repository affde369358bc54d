package com.bralalin.util.network;

import com.android.volley.Response;

/**
 * Listener and error listener of a FastJsonRequest. The parsed body (a fastjson value) goes to
 * onReceiveResponse; onErrorResponse is left to the subclass.
 */
public abstract class ResponseCallback implements Response.Listener<Object>, Response.ErrorListener {

    @Override
    public void onResponse(Object response) {
        onReceiveResponse(response);
    }

    public abstract void onReceiveResponse(Object response);
}
