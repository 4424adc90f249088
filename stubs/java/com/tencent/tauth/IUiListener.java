// Stand-in for the QQ Connect SDK (the QQ app can't be had here).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
