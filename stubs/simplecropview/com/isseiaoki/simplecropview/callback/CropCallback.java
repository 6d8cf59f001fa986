// Stand-in for SimpleCropView's crop callback (com.isseiaoki.simplecropview.callback.CropCallback),
// written from this project's callers; not the maker's code.
package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;

public interface CropCallback {
    void onSuccess(Bitmap cropped);

    void onError(Throwable e);
}
