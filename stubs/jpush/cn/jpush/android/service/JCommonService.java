// Stand-in for the JPush client SDK's common service (cn.jpush.android.service.JCommonService), written
// from this project's callers; not the maker's code. It only logs that it was started.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class JCommonService extends Service {
    private static final String TAG = "sl-JCommonService";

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
