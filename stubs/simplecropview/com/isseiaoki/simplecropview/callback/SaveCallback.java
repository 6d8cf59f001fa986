// Stand-in for SimpleCropView's save callback (com.isseiaoki.simplecropview.callback.SaveCallback),
// written from this project's callers; not the maker's code.
package com.isseiaoki.simplecropview.callback;

import android.net.Uri;

public interface SaveCallback {
    void onSuccess(Uri outputUri);

    void onError(Throwable e);
}
