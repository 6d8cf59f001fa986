// Stand-in for the JPush client SDK's push service (cn.jpush.android.service.PushService), written from
// this project's callers; not the maker's code. Connects to nothing; it only logs that it was started.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class PushService extends Service {
    private static final String TAG = "sl-PushService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand " + intent);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
