/*
 * Application entry point. It installs MultiDex, then on creation sets up logging and networking,
 * stores the application context in a static field, and initialises AppSharedPreferences, which
 * other classes call statically. It also holds the voice-file preference keys and the voice
 * directory path.
 */
package com.garbevex.ibsclient;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.garbevex.ibsclient.log.LogHelper;
import com.garbevex.ibsclient.net.NetHelper;
import com.garbevex.ibsclient.utils.AppSharedPreferences;

import timber.log.Timber;

public class MainApplication extends MultiDexApplication {
    private static final String TAG = "sl-MainApplication";

    public static final String ACTION_USER_LOGIN = "com.garbevex.ibs.ACTION_USER_LOGIN";
    public static final String ACTION_USER_LOGOUT = "com.garbevex.ibs.ACTION_USER_LOGOUT";

    public static final String PREF_VOICE_VERSION = "voiceFileVersion";
    public static final String PREF_VOICE_MD5 = "voiceFileMd5";
    public static final String PREF_VOICE_MD5_RAW = "voiceFileMd5_raw";
    public static final String PREF_VOICE_MD5_RAW_VALUE = "667a8addcb87a09f14db2351b5be083b";

    public static Context mContext;
    /**
     * Starts on external storage, so the field has a value before onCreate runs; onCreate then
     * replaces it with getFilesDir() plus /voice/.
     */
    public static String voiceDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ibsclient/voice/";

    /**
     * Bound to the main looper, so delayed tasks posted here run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate, so that classes in secondary dex
        // files can load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Timber.d("[MainApplication] onCreate, model: " + Build.MANUFACTURER);
        super.onCreate();

        LogHelper.init();
        NetHelper.init();

        // Static context for classes that lack their own; it stays null until this line runs.
        mContext = this;
        voiceDir = getFilesDir() + "/voice/";
        AppSharedPreferences.init(this);
    }

    private void config() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            builder.detectFileUriExposure();
        }
    }

    /**
     * Two seconds later, on the main thread, looks up the RtmCenter class by name. The app keeps
     * running when that class is absent, and the absence is only logged.
     */
    private void starRtm() {
        mHandler.postDelayed(() -> {
            try {
                Class<?> service = Class.forName("com.garbevex.ibsclient.rtm.RtmCenter");
                Intent in = new Intent(getApplicationContext(), service);
            } catch (ClassNotFoundException e) {
                Timber.d("not rtm center!");
            }
        }, 2000);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

}
