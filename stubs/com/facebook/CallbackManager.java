// Stands in for the Facebook SDK's CallbackManager (com.facebook): hands an activity result on to
// the callback registered for its request code (RESULT_OK: onSuccess, otherwise onCancel).
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.Sharer;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    private final Map<Integer, FacebookCallback<Sharer.Result>> callbacks = new HashMap<>();

    public void registerCallback(int requestCode, FacebookCallback<Sharer.Result> callback) {
        callbacks.put(requestCode, callback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<Sharer.Result> callback = callbacks.get(requestCode);
        if (callback == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess(new Sharer.Result());
        } else {
            callback.onCancel();
        }
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
