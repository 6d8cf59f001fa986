/*
 * Callback that passes a result code, 200 for success, with data.
 */
package com.garbevex.ibsclient;

public interface CommonCallback {
    void resp(int code, Object data);
}
