// Stands in for the Tencent SDK's IUiListener (com.tencent.tauth): how a QQ request ended.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
