// Stand-in for Kalle's download callback (com.yanzhenjie.kalle.download.Callback), written from this
// project's callers; not the maker's code. Called on the main thread; onEnd comes last.
package com.yanzhenjie.kalle.download;

public interface Callback {
    void onStart();

    void onFinish(String path);

    void onException(Exception e);

    void onCancel();

    void onEnd();
}
