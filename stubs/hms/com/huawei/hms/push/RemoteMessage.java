// Stand-in for Huawei HMS push's message (com.huawei.hms.push.RemoteMessage), written from this project's
// callers; not the maker's code. Holds the data payload given to it.
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
