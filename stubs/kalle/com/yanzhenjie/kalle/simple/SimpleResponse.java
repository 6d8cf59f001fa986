// Stand-in for Kalle's response (com.yanzhenjie.kalle.simple.SimpleResponse), written from this project's
// callers; not the maker's code. code() is -1 when no answer came.
package com.yanzhenjie.kalle.simple;

public final class SimpleResponse<S, F> {
    private final int code;
    private final S succeed;
    private final F failed;

    public SimpleResponse(int code, S succeed, F failed) {
        this.code = code;
        this.succeed = succeed;
        this.failed = failed;
    }

    public int code() {
        return code;
    }

    public boolean isSucceed() {
        return failed == null;
    }

    public S succeed() {
        return succeed;
    }
}
