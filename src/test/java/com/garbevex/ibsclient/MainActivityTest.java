/*
 * Runs MainActivity under Robolectric against a local HTTP server that TestSupport serves from a
 * temporary folder, with homeUrl pointed at that server before each test. The tests cover page
 * loading and the bridges, push delivery to the page, the logo crop round trip through
 * CropActivity, the update dialog, the md5-gated voice update and the home-screen widgets. Results
 * are read from Robolectric shadows: the WebView's last loaded URL, started activities, dialogs,
 * toasts, and also preferences.
 */
package com.garbevex.ibsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import com.garbevex.ibsclient.utils.AppSharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private String server;

    @Before
    public void setUp() throws Exception {
        // A fresh app first, then the server, then homeUrl, so MainActivity's onCreate loads the
        // server's address.
        TestSupport.newApp();
        server = TestSupport.server(data.getRoot());
        AppSharedPreferences.set("homeUrl", server);
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String page(MainActivity activity) {
        // Idling runs the tasks that loadUrl posted with runOnUiThread; without it the last URL
        // would still be the earlier one.
        TestSupport.idle();
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void opensTheHomeUrlWithBothBridgesAndHandsPushMessagesToThePage() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webview);
        // The home URL is loaded exactly as stored, with no path added.
        assertEquals(server, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("IbsClient"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("MediaPlayer"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        EventBus.getDefault().post(new MainActivity.PushMessageEvent("{\"code\":\"1\"}"));
        // The message arrives as a literal made by JSONObject.quote, its inner quotes escaped,
        // inside the guarded call.
        assertEquals("javascript:if (window.onPushMessage) onPushMessage(\"{\\\"code\\\":\\\"1\\\"}\");", page(activity));
    }

    @Test
    public void takeLogoCropsThePickedPhotoAndHandsItToThePage() throws Exception {
        MainActivity activity = start();
        ((MainActivity.PageBridge) shadowOf((WebView) activity.findViewById(R.id.webview))
                .getJavascriptInterface("IbsClient")).takeLogo(true);
        // fromAlbum is true, so the crop screen has to pick a photo, which is why a picker is
        // registered below.
        Intent cropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), cropIntent.getComponent().getClassName());

        // A gallery app that answers ACTION_PICK, as a device has.
        ComponentName gallery = new ComponentName("gallery", "gallery.Pick");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addDataType("image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(gallery, filter);
        // setup takes CropActivity through create, start and resume with the intent that takeLogo
        // built.
        ActivityController<CropActivity> screen = Robolectric.buildActivity(CropActivity.class, cropIntent).setup();
        CropActivity crop = screen.get();
        File photo = data.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        // The picked photo, a 300 by 200 PNG, arrives as the result of the ACTION_PICK request.
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Recreated before Done, as on rotation: the new screen still crops the picked photo.
        crop = screen.recreate().get();
        crop.findViewById(R.id.buttonRotateLeft).performClick();
        crop.findViewById(R.id.buttonDone).performClick();
        assertTrue(crop.isFinishing());
        // Done reports success with REQUEST_CODE_TAKE_LOGO as the result code, which
        // MainActivity.onActivityResult matches.
        assertEquals(CropActivity.REQUEST_CODE_TAKE_LOGO, shadowOf(crop).getResultCode());

        // Hands the crop's result to MainActivity as the system would.
        shadowOf(activity).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        String logo = shadowOf(crop).getResultIntent().getStringExtra("logo");
        assertFalse(logo.isEmpty());
        // Comparing the first 20 characters is enough to show that the crop's string reached the
        // page's onLogo.
        assertTrue(page(activity).startsWith("javascript:if (window.onLogo) onLogo(\"" + logo.substring(0, 20)));
    }

    @Test
    public void aNewerIbsVersionShowsTheUpdateDialog() throws Exception {
        // Places target/app.ap_ on the server under the name that the update info points to.
        Files.copy(Paths.get("target/app.ap_"), data.getRoot().toPath().resolve("app-113.apk"));
        // The update info offers version 113, with a download URL on the test server.
        TestSupport.write(new File(data.getRoot(), "system/getUpdateInfo.json"), "{\"code\":0,\"data\":{\"hasStrategy\":true,"
                + "\"downloadUrl\":\"" + server + "/app-113.apk\",\"versionNumber\":113,\"descript\":\"新版本\",\"updateId\":\"u1\"}}");
        // A device keeps its public Downloads folder inside its external storage.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // Starting the activity runs checkUpdate(false); by the time the dialog shows, the APK has
        // been saved to Downloads.
        MainActivity activity = start();
        TestSupport.waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "app-113.apk").exists());

        // button2 starts the install intent for the downloaded file through a file provider.
        dialog.findViewById(R.id.button2).performClick();
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.garbevex.dvs.xuanen.fileprovider", install.getData().getAuthority());

        dialog.findViewById(R.id.ignore).performClick();
        // Ignoring stores the offered version code, 113, and shows a toast.
        assertEquals("113", AppSharedPreferences.get("ignoreApkVersionCode"));
        assertEquals("该版本不会再提示升级", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateVoiceFileReplacesTheVoiceFilesOnlyWhenTheMd5Differs() throws Exception {
        // The server's zip holds neworder.mp3 with the content v2, over an installed file that
        // holds v1.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(data.newFile("voice2.zip")))) {
            zip.putNextEntry(new ZipEntry("neworder.mp3"));
            zip.write("v2".getBytes());
        }
        TestSupport.write(new File(data.getRoot(), "system/getVoiceInfo.json"), "{\"code\":0,\"data\":{\"version\":\"2.0\","
                + "\"md5\":\"m2\",\"downloadUrl\":\"" + server + "/voice2.zip\"}}");
        MainActivity activity = start();
        File voice = TestSupport.write(new File(MainApplication.voiceDir, "neworder.mp3"), "v1");

        // A stored md5 equal to the server's m2 means nothing is downloaded and the file stays v1.
        AppSharedPreferences.set(MainApplication.PREF_VOICE_MD5, "m2");
        // updateVoiceFile blocks until it is done, so the file can be checked right after it
        // returns.
        activity.updateVoiceFile();
        assertEquals("v1", new String(Files.readAllBytes(voice.toPath())));

        // A different stored md5, m1, leads to the download and the unzip over the old file, then
        // to the new version and md5 being stored.
        AppSharedPreferences.set(MainApplication.PREF_VOICE_MD5, "m1");
        activity.updateVoiceFile();
        assertEquals("v2", new String(Files.readAllBytes(voice.toPath())));
        assertEquals("2.0", AppSharedPreferences.get(MainApplication.PREF_VOICE_VERSION));
        assertEquals("m2", AppSharedPreferences.get(MainApplication.PREF_VOICE_MD5));
    }

    @Test
    public void twoWidgetsBothOpenMainActivity() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creates two widgets and clicks each once; every click has to start MainActivity.
        for (int id : widgets.createWidgets(NewAppWidget.class, R.layout.new_app_widget, 2)) {
            widgets.getViewFor(id).findViewById(R.id.appwidget_main).performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        }
    }
}
