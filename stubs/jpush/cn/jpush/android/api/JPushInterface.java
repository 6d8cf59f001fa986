// Stand-in for the JPush client SDK's entry point (cn.jpush.android.api.JPushInterface), written from this
// project's callers; not the maker's code. No push cloud: it only keeps and logs the state the calls imply.
// Messages reach the app as broadcasts that a run or test sends itself.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class JPushInterface {
    private static final String TAG = "sl-JPushInterface";
    private static boolean sDebug;
    private static boolean sInitialised;
    private static boolean sStopped;
    private static String sAlias;
    private static BasicPushNotificationBuilder sDefaultBuilder;
    private static final Map<Integer, BasicPushNotificationBuilder> sBuilders = new HashMap<>();

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    public static void init(Context context) {
        sInitialised = true;
        Log.d(TAG, "init, debug " + sDebug);
    }

    public static void setDefaultPushNotificationBuilder(BasicPushNotificationBuilder builder) {
        sDefaultBuilder = builder;
    }

    public static void setPushNotificationBuilder(Integer id, BasicPushNotificationBuilder builder) {
        sBuilders.put(id, builder);
    }

    public static void setAlias(Context context, int sequence, String alias) {
        sAlias = alias;
        Log.d(TAG, "setAlias " + sequence + ": " + alias);
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume");
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause");
    }

    public static boolean isPushStopped(Context context) {
        return sStopped;
    }

    public static void resumePush(Context context) {
        sStopped = false;
        Log.d(TAG, "resumePush, initialised " + sInitialised);
    }

    public static void stopPush(Context context) {
        sStopped = true;
        Log.d(TAG, "stopPush");
    }
}
