// Stand-in for the JPush client SDK's callback receiver (cn.jpush.android.service.JPushMessageReceiver),
// written from this project's callers; not the maker's code. It only logs what it receives.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class JPushMessageReceiver extends BroadcastReceiver {
    private static final String TAG = "sl-JPushMessageReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive " + intent);
    }
}
