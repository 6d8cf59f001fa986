/*
 * Shows a web page in a transparent WebView layered over a native video player, and relays events
 * between the page and the app. onCreate builds the player, registers the two JavaScript bridges,
 * loads the home URL, then starts push, the permission requests and an update check, in that
 * order. Native events reach the page through callPage, which loads a javascript: URL that calls a
 * named page function only if the page defines it. Push messages arrive by EventBus or as an
 * intent extra, and a cropped logo arrives as an activity result. The page calls back through
 * PageBridge to log in, log out, crop a logo, clear new orders and check for updates.
 */
package com.garbevex.ibsclient;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.garbevex.ibsclient.permission.PermissionHelperFactory;
import com.garbevex.ibsclient.player.JSWebViewInterface;
import com.garbevex.ibsclient.player.JsMediaPlayer;
import com.garbevex.ibsclient.player.PlayerController;
import com.garbevex.ibsclient.player.SunPlayer;
import com.garbevex.ibsclient.utils.AppSharedPreferences;
import com.garbevex.ibsclient.utils.HttpUtil;
import com.garbevex.ibsclient.utils.Utils;
import com.garbevex.ibsclient.utils.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The hotel's web console in a WebView over the media player; joins push, updates, the logo crop
 * and the vendor guidance. The page reaches it through the "IbsClient" and "MediaPlayer" bridges.
 */
public class MainActivity extends AppCompatActivity implements JSWebViewInterface {
    private static final String TAG = "sl-MainActivity";
    public static final String EXTRA_PUSH_MSG = "pushMsg";

    /**
     * Set to the activity that last ran onCreate and read through instance(); null until the first
     * onCreate.
     */
    private static MainActivity mInstance;
    private WebView mWebView;
    private JsMediaPlayer mJsMediaPlayer;

    /**
     * A push message for the page, posted on EventBus by the push receivers.
     */
    public static class PushMessageEvent {
        public final String msg;

        public PushMessageEvent(String msg) {
            this.msg = msg;
        }
    }

    public static MainActivity instance() {
        return mInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = this;
        setContentView(R.layout.activity_main);

        // The player is added at child index 0, so it is drawn beneath the WebView, whose
        // transparent background lets the video show through the page.
        SunPlayer player = new SunPlayer(this);
        player.initPlayer();
        ((FrameLayout) findViewById(R.id.main_container)).addView(player, 0);
        PlayerController.initPlayerContext(player);

        mWebView = findViewById(R.id.webview);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // JavaScript must be on for both the bridges and the javascript: URLs built by callPage.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A push message that started or restarted the activity is handed over only after
                // the page has loaded, when its onPushMessage handler can exist.
                handlePushMsg(getIntent());
            }
        });
        mJsMediaPlayer = new JsMediaPlayer(this);
        // Both bridges are added before loadUrl, so the page finds them on its first load.
        mWebView.addJavascriptInterface(mJsMediaPlayer, "MediaPlayer");
        mWebView.addJavascriptInterface(new PageBridge(), "IbsClient");
        mWebView.loadUrl(getHomeUrl());

        // Registering lets onPushMessageEvent receive PushMessageEvent posts; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
        PushManager.getInstance().init(getApplication());
        initPermission();
        PermissionHelperFactory.createPermissionHelper(this).requestPermission();
        // false marks the automatic check at start; the page's checkUpdate passes true.
        checkUpdate(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, so a later onPageFinished reads this intent and not
        // the one that launched the activity.
        setIntent(intent);
        handlePushMsg(intent);
    }

    private void handlePushMsg(Intent intent) {
        String msg = intent.getStringExtra(EXTRA_PUSH_MSG);
        if (!Utils.isEmpty(msg)) {
            // Removing the extra stops later page loads, which run handlePushMsg again through
            // onPageFinished, from delivering the same message twice.
            intent.removeExtra(EXTRA_PUSH_MSG);
            callPage("onPushMessage", msg);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushMessageEvent(PushMessageEvent event) {
        callPage("onPushMessage", event.msg);
    }

    private void callPage(String function, String arg) {
        // JSONObject.quote turns the argument into a quoted, escaped literal: {"code":"1"} becomes
        // "{\"code\":\"1\"}", so the page runs onPushMessage("{\"code\":\"1\"}"). The window check
        // skips pages that lack the function, and loadUrl moves the call onto the UI thread.
        loadUrl("javascript:if (window." + function + ") " + function + "(" + JSONObject.quote(arg) + ");");
    }

    public String getHomeUrl() {
        return Utils.getHomeUrl();
    }

    /**
     * Collects the camera and storage permissions not yet granted, plus POST_NOTIFICATIONS on
     * Android 13 and later, where it exists, and asks for them in one request with code 1; if all
     * are granted, no request is made.
     */
    public void initPermission() {
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1);
        }
    }

    /**
     * Blocking: call it off the main thread. Replaces the voice files when the server's package
     * has another md5 than the stored one.
     */
    public void updateVoiceFile() {
        // An empty or failed response leaves the voice files as they are.
        String response = new HttpUtil(getHomeUrl() + "/system/getVoiceInfo", 5000).request();
        if (Utils.isEmpty(response)) {
            return;
        }
        try {
            JSONObject data = new JSONObject(response).optJSONObject("data");
            // A missing data object gives an empty md5, which ends the update just as an unchanged
            // md5 does.
            String md5 = data == null ? "" : data.optString("md5");
            if (Utils.isEmpty(md5) || md5.equals(AppSharedPreferences.get(MainApplication.PREF_VOICE_MD5))) {
                return;
            }
            String dir = getFilesDir().getAbsolutePath();
            // A download result of zero or less ends the update with the files and the stored md5
            // unchanged.
            if (new HttpUtil(data.optString("downloadUrl")).httpDownloadFile(dir, "voice_update.zip", 0) <= 0) {
                return;
            }
            // Files in the voice folder with the same names are overwritten; other files stay.
            ZipUtils.unzip(dir + "/voice_update.zip", MainApplication.voiceDir);
            // The version and md5 are stored only after unzip succeeds; if unzip throws, the old
            // md5 stays, so the next call tries again.
            AppSharedPreferences.set(MainApplication.PREF_VOICE_VERSION, data.optString("version"));
            AppSharedPreferences.set(MainApplication.PREF_VOICE_MD5, md5);
            Timber.d("voice files updated to " + data.optString("version"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The network check runs on a new thread; only a result code of 200 passes the found
     * UpdateApkItem on to updateApk, with showNotify as given.
     */
    private void checkUpdate(boolean showNotify) {
        UpdateManager updateManager = new UpdateManager(this, Config.getDvsUpdateUrl());
        new Thread(() -> updateManager.checkApkUpdate((code, data) -> {
            if (code == 200) {
                updateManager.updateApk((UpdateManager.UpdateApkItem) data, showNotify);
            }
        })).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CropActivity reports success with REQUEST_CODE_TAKE_LOGO as its result code, so the
        // result code is matched here rather than the request code. The logo string is then handed
        // to the page's onLogo.
        if (resultCode == CropActivity.REQUEST_CODE_TAKE_LOGO && data != null) {
            callPage("onLogo", data.getStringExtra("logo"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PushManager.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PushManager.getInstance().onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Frees the player held by the page's MediaPlayer bridge before the activity goes.
        mJsMediaPlayer.release();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void senKeyEvent(KeyEvent event) {
        // The key event may come from any thread, so the WebView is touched only on the UI thread.
        runOnUiThread(() -> mWebView.dispatchKeyEvent(event));
    }

    @Override
    public void loadUrl(String url) {
        // callPage depends on this hop, since push events and activity results call it from
        // different places.
        runOnUiThread(() -> mWebView.loadUrl(url));
    }

    /**
     * The page's "IbsClient" bridge.
     */
    class PageBridge {
        @JavascriptInterface
        public void login(String userId) {
            // The stored id is what Utils.getUserId sends in voice reports. It also becomes the
            // push alias, and push is then resumed.
            AppSharedPreferences.set("userId", userId);
            PushManager.getInstance().setAlias(MainActivity.this, userId);
            PushManager.getInstance().resumePush(MainActivity.this);
        }

        @JavascriptInterface
        public void logout() {
            // An empty id is the logged-out value, the same one Utils.getUserId returns by
            // default.
            AppSharedPreferences.set("userId", "");
            PushManager.getInstance().stopPush(MainActivity.this);
        }

        @JavascriptInterface
        public String getPushToken() {
            return AppSharedPreferences.get("pushToken");
        }

        @JavascriptInterface
        public void takeLogo(boolean fromAlbum) {
            // The crop writes to logo.jpg in the cache folder; its result comes back through
            // onActivityResult.
            File cropFile = new File(getCacheDir(), "logo.jpg");
            startActivityForResult(CropActivity.getJumpIntent(MainActivity.this, fromAlbum, cropFile),
                    CropActivity.REQUEST_CODE_TAKE_LOGO);
        }

        @JavascriptInterface
        public void clearNewOrder() {
            // Starts TtsPlayerService with the clearNewOrder extra set; Utils.startService uses a
            // foreground start on Android 8 and later.
            Utils.startService(MainActivity.this,
                    new Intent(MainActivity.this, TtsPlayerService.class).putExtra("clearNewOrder", true));
        }

        @JavascriptInterface
        public void checkUpdate() {
            // Bridge methods are called on a WebView thread, not the UI thread, so this moves to
            // the UI thread; checkUpdate(true) then starts its own worker thread.
            runOnUiThread(() -> MainActivity.this.checkUpdate(true));
        }
    }
}
