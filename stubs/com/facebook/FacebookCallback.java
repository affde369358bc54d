// Stands in for the Facebook SDK's FacebookCallback (com.facebook): how a Facebook activity ended.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
