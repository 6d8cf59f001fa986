// Stand-in for SimpleCropView's load callback (com.isseiaoki.simplecropview.callback.LoadCallback),
// written from this project's callers; not the maker's code.
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback {
    void onSuccess();

    void onError(Throwable e);
}
