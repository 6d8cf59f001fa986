// Stand-in for Kalle's request callback (com.yanzhenjie.kalle.simple.SimpleCallback), written from this
// project's callers; not the maker's code. Called on the main thread.
package com.yanzhenjie.kalle.simple;

public abstract class SimpleCallback<V> {
    public abstract void onResponse(SimpleResponse<V, String> response);
}
