/*
 * Chooses the push channel by device maker. On Huawei devices every method skips JPush, and init
 * only warns when the installed HMS is too old; all other devices use JPush. getInstance creates
 * one instance lazily, and that instance carries the alias sequence counter. The static
 * mPushConnected flag is written by MyReceiverJPush when the JPush connection changes.
 */
package com.garbevex.ibsclient;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.garbevex.ibsclient.utils.Utils;

import timber.log.Timber;

public class PushManager {
    private static final String TAG = "sl-PushManager";
    /**
     * Sequence number for JPush alias requests. It starts at 1001 and is raised after each
     * request, so every call from this instance uses a different number.
     */
    private int sequence = 1001;
    private static PushManager mPushManager;
    public static boolean mPushConnected = false;

    public void init(Application app) {
        if(isHuaweiProduct()) {
            // 华为手机
            if(Utils.huaweiHmsVersionCode(app) < 20401300) {
                Toast.makeText(app, "华为移动服务太低，应用将无法收到推送消息!", Toast.LENGTH_LONG).show();
            }
        } else {
            Timber.d("JPushInterface.init......");
            // Turns on debug logging, then sets the default notification style: launcher icon,
            // removed on tap, with vibration, sound and lights. The same builder is also
            // registered under id 2.
            JPushInterface.setDebugMode(true);
            JPushInterface.init(app);
            BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(app);
            builder.statusBarDrawable = R.mipmap.ic_launcher;
            builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;
            builder.notificationDefaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS ;
            JPushInterface.setDefaultPushNotificationBuilder(builder);
            JPushInterface.setPushNotificationBuilder(2, builder); // set ibsclient push msg builder
            // An empty alias clears any alias left over from before, until setAlias sets a new
            // one.
            JPushInterface.setAlias(app, sequence++, ""); // clear alias.
        }
    }

    public boolean isHuaweiProduct() {
        String manufacturer = Build.MANUFACTURER;
        // Compares the upper-cased maker name, so HUAWEI matches in any letter case.
        if(manufacturer.toUpperCase().equals("HUAWEI")) {
            return true;
        }
        return false;
    }

    public void setAlias(Context ctx, String alias) {
        Log.v(TAG, "setAlias, token: " + alias);
        if(isHuaweiProduct()) {
        } else if(!Utils.isEmpty(alias)) {
            JPushInterface.setAlias(ctx, sequence++, alias);
        }
    }

    public void onResume(Context ctx) {
        Timber.d("onResume");
        if(isHuaweiProduct()) {
        } else {
            JPushInterface.onResume(ctx);
        }
    }

    public void onPause(Context ctx) {
        if(isHuaweiProduct()) {
        } else {
            JPushInterface.onPause(ctx);
        }
    }

    public void resumePush(Context ctx) {
        Timber.d("resumePush");
        if(isHuaweiProduct()) {
        } else {
            // Resumes only when JPush reports push as stopped, so repeated calls do nothing while
            // push is running.
            if(JPushInterface.isPushStopped(ctx)) {
                JPushInterface.resumePush(ctx);
            }
        }
    }

    public void stopPush(Context ctx) {
        if(isHuaweiProduct()) {
        } else {
            JPushInterface.stopPush(ctx);
        }
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static PushManager getInstance() {
        if(mPushManager == null) {
            mPushManager = new PushManager();
        }
        return mPushManager;
    }
}
