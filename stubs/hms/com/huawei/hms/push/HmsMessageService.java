// Stand-in for Huawei HMS push's message service (com.huawei.hms.push.HmsMessageService), written from this
// project's callers; not the maker's code. No push cloud: a run or test calls the callbacks itself.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class HmsMessageService extends Service {
    private static final String TAG = "sl-HmsMessageService";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    public void onNewToken(String token) {
    }

    public void onNewToken(String token, Bundle bundle) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
