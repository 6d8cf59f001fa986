/*
 * Drives UpdateManager.checkApkUpdate against a local HTTP server that answers from JSON files in
 * a temporary folder, reached through the homeUrl setting. The productGroup setting chooses the
 * path. Without it the check POSTs, and the test asserts the result at once, with no wait. With
 * "dvs" the check GETs Config.getDvsUpdateUrl and answers later, so the test waits for the item. A
 * server-log offset taken before each check limits the request assertion to that check's own
 * traffic.
 */
package com.garbevex.ibsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.garbevex.ibsclient.utils.AppSharedPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** App update: the IBS check POSTs /system/getUpdateInfo, the DVS check GETs the DVS update URL through Kalle; a bad download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Written by the callback and read by the assertions; item is reset to null so that the second
     * answer can be detected.
     */
    private int code;
    private UpdateManager.UpdateApkItem item;

    @Before
    public void setUp() {
        TestSupport.newApp();
    }

    @Test
    public void ibsAndDvsChecksTakeTheirOwnPath() throws Exception {
        File data = tmp.newFolder();
        // The IBS answer: body code 0, updateId u-ibs and versionNumber 113, which must come back
        // as the item's versionCode.
        TestSupport.write(new File(data, "system/getUpdateInfo.json"), "{\"code\":0,\"data\":{\"hasStrategy\":true,"
                + "\"downloadUrl\":\"\",\"version\":\"1.1.3\",\"versionNumber\":113,\"descript\":\"ibs\",\"updateId\":\"u-ibs\"}}");
        TestSupport.write(new File(data, "dvs/update.json"), "{\"updateId\":\"u-dvs\",\"isForce\":true,"
                + "\"versionCode\":120,\"versionName\":\"1.2.0\",\"downloadUrl\":\"\",\"detail\":\"dvs\",\"appName\":\"dvs\"}");
        AppSharedPreferences.set("homeUrl", TestSupport.server(data));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Built once and used for both checks, so the group change below must be read on each
        // call.
        UpdateManager manager = new UpdateManager(controller.get(), Config.getDvsUpdateUrl());
        CommonCallback callback = (c, d) -> {
            code = c;
            item = (UpdateManager.UpdateApkItem) d;
        };

        // Log length before the check; only text appended after it is searched.
        int from = TestSupport.serverLog().length();
        manager.checkApkUpdate(callback);
        // The callback's code is 200 even though the body's own code is 0.
        assertEquals(200, code);
        assertEquals("u-ibs", item.updateId);
        assertEquals(113, item.versionCode);
        assertTrue(TestSupport.serverLog().substring(from).contains("POST /system/getUpdateInfo"));

        // Switching to the dvs group sends the next check down the GET path.
        AppSharedPreferences.set("productGroup", "dvs");
        item = null;
        from = TestSupport.serverLog().length();
        manager.checkApkUpdate(callback);
        TestSupport.waitFor("DVS update info", () -> item != null);
        assertEquals(200, code);
        assertEquals("u-dvs", item.updateId);
        assertTrue(item.isForce);
        assertTrue(TestSupport.serverLog().substring(from).contains("GET /dvs/update.json"));
        // Destroys the activity set up for this check.
        controller.destroy();
    }

    /** A download that is no package: the user's check ends on the failure, not on "checking". */
    @Test
    public void anInvalidDownloadEndsOnTheFailureToast() throws Exception {
        File data = tmp.newFolder();
        String server = TestSupport.server(data);
        // Plain text served as the APK, so the download fails.
        TestSupport.write(new File(data, "app-114.apk"), "no package");
        TestSupport.write(new File(data, "system/getUpdateInfo.json"), "{\"code\":0,\"data\":{\"hasStrategy\":true,"
                + "\"downloadUrl\":\"" + server + "/app-114.apk\",\"versionNumber\":114,\"descript\":\"\",\"updateId\":\"u2\"}}");
        // The update info points downloadUrl at that file on the same server, with versionNumber
        // 114.
        AppSharedPreferences.set("homeUrl", server);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((MainActivity.PageBridge) shadowOf((WebView) activity.findViewById(R.id.webview))
                .getJavascriptInterface("IbsClient")).checkUpdate();
        TestSupport.waitFor("the failure toast", () -> "安装包下载失败".equals(ShadowToast.getTextOfLatestToast()));
        // Another 2.5 s of the looper must not replace the failure toast with a later one.
        TestSupport.idleFor(2500);
        assertEquals("安装包下载失败", ShadowToast.getTextOfLatestToast());
    }
}
