/*
 * Follows voice alerts from a JPush notification, through the delayed start of TtsPlayerService,
 * to the service's MediaPlayer and to the server's reports. Voice files are written into
 * MainApplication.voiceDir. Playback is observed by reading the service's private mMediaPlayer and
 * comparing its shadow's data source with the file's path. Server answers come from a temporary
 * folder served locally, reached through homeUrl or, for speech synthesis, through the http.proxy
 * system properties. tearDown clears those properties so later tests connect directly. Request and
 * report checks search the shared server log, from an offset where one is taken.
 */
package com.garbevex.ibsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.webkit.WebView;

import com.garbevex.ibsclient.utils.AppSharedPreferences;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** Voice alerts: push notification to Worker.ttsPlay to TtsPlayerService, speech synthesis, reports, unpacking. */
@RunWith(RobolectricTestRunner.class)
public class VoiceAlertTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Receivers are called and started services read back through this context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clears the app's statics before each test.
        TestSupport.newApp();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** A JPush notification with these extras; returns the TtsPlayerService intent that Worker starts 2 s later. */
    private Intent notify(String extra) {
        // The receiver is called directly, with no broadcast dispatch.
        new MyReceiverJPush().onReceive(app, new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED")
                .putExtra("cn.jpush.android.EXTRA", extra));
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent that getNextStartedService
        // removes, polling until Worker has started one.
        TestSupport.waitFor("TtsPlayerService start", () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(TtsPlayerService.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private static TtsPlayerService startService(Intent intent) {
        // Creates the service, then delivers the intent to onStartCommand with flags 0 and startId
        // 1.
        return Robolectric.buildService(TtsPlayerService.class, intent).create().startCommand(0, 1).get();
    }

    private static void waitPlaying(TtsPlayerService service, String name) {
        // Reads the private player field; the tests fetch it once and watch that same object
        // across later starts.
        MediaPlayer player = ReflectionHelpers.getField(service, "mMediaPlayer");
        // The expected source is the file's absolute path in voiceDir, compared with what the
        // player was given.
        DataSource source = DataSource.toDataSource(new File(MainApplication.voiceDir, name).getAbsolutePath());
        TestSupport.waitFor(name + " playing", () -> source.equals(shadowOf(player).getDataSource()) && player.isPlaying());
    }

    /** Stopped, and still stopped 2 s later: a repeating alert would have started its next round. */
    private static void waitStopped(MediaPlayer player) {
        TestSupport.waitFor("the alert to stop", () -> !player.isPlaying());
        // Repeats the check over 40 looper passes, so a repeating alert that restarts soon after
        // stopping fails here.
        for (int i = 0; i < 40; i++) {
            TestSupport.idle();
            assertFalse(player.isPlaying());
        }
    }

    /** The stand-in server, answering from data, reached as the speech service through the proxy settings. */
    private static void speechServer(File data) throws Exception {
        String server = TestSupport.server(data);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", server.substring(server.lastIndexOf(':') + 1));
    }

    private SharedPreferences prefs() {
        // The "app" preferences file, where tests set homeUrl and productGroup and read the voice
        // package checksum.
        return app.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    @Test
    public void notificationVoiceListIsPlayedInOrder() throws Exception {
        // One-letter files are enough: newApp makes the shadow player treat every source as 1 s of
        // media.
        TestSupport.write(new File(MainApplication.voiceDir, "a.mp3"), "a");
        TestSupport.write(new File(MainApplication.voiceDir, "b.mp3"), "b");
        // voicelist holds a JSON array inside a string; serviceOrderNo must come out as the
        // orderno extra.
        Intent intent = notify("{\"voicelist\":\"[\\\"a.mp3\\\",\\\"b.mp3\\\"]\",\"code\":\"c1\",\"serviceOrderNo\":\"N1\"}");
        assertEquals("N1", intent.getStringExtra("orderno"));
        TtsPlayerService service = startService(intent);
        // Waiting for a and then for b checks the playing order.
        waitPlaying(service, "a.mp3");
        waitPlaying(service, "b.mp3");
    }

    @Test
    public void theDvsGroupDoesNotSpeakNotifications() throws Exception {
        // commit writes at once, so the receiver already sees the dvs group.
        prefs().edit().putString("productGroup", "dvs").commit();
        new MyReceiverJPush().onReceive(app, new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED")
                .putExtra("cn.jpush.android.EXTRA", "{\"voicelist\":\"[\\\"a.mp3\\\"]\"}"));
        // Real time longer than Worker's delay, then a looper pass: still no service may have
        // started.
        Thread.sleep(2500);
        TestSupport.idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void plainTextIsSynthesisedThenPlayed() throws Exception {
        File data = tmp.newFolder();
        // The server answers synthesis with this file; voicelist here is plain text, not a JSON
        // array.
        TestSupport.write(new File(data, "text2audio.mp3"), "mp3");
        speechServer(data);
        Intent intent = notify("{\"voicelist\":\"您有新的订单\"}");
        // The synthesised file's name is taken from the service intent's list instead of being
        // assumed.
        String name = new JSONArray(intent.getStringExtra("voicelist")).getString(0);
        assertTrue(TestSupport.serverLog().contains("/text2audio?tex="));
        waitPlaying(startService(intent), name);
    }

    /** The code that TtsPlayer answers for this text. */
    private int synthesise(String text) throws Exception {
        Integer[] code = new Integer[1];
        // TtsPlayer writes into a new temporary file; only the callback's response code is kept.
        new TtsPlayer(tmp.newFile()).run(text, (respCode, data) -> code[0] = respCode);
        TestSupport.waitFor("the synthesis answer", () -> code[0] != null);
        return code[0];
    }

    /** A failed request (here a 404) and an error answer instead of audio both reach the caller. */
    @Test
    public void aFailedSynthesisAnswersItsCaller() throws Exception {
        File data = tmp.newFolder();
        speechServer(data);
        // No text2audio file is served, so the request fails and the answer is -1.
        assertEquals(-1, synthesise("有新订单"));
        // Now the server answers with an error body instead of audio, which must also give -1.
        TestSupport.write(new File(data, "text2audio.json"), "{\"err_no\":502}");
        assertEquals(-1, synthesise("有新订单"));
    }

    @Test
    public void missingVoiceFileIsReportedWithStatus3() throws Exception {
        // missing.mp3 is never written, so the service must report status 3 to this empty server.
        prefs().edit().putString("homeUrl", TestSupport.server(tmp.newFolder())).commit();
        int from = TestSupport.serverLog().length();
        startService(notify("{\"voicelist\":\"[\\\"missing.mp3\\\"]\",\"code\":\"c2\"}"));
        TestSupport.waitFor("status 3 report", () -> {
            String log = TestSupport.serverLog().substring(from);
            return log.contains("POST /system/reportVoiceStatus") && log.contains("\"status\":3")
                    && log.contains("\"voiceName\":\"missing.mp3\"") && log.contains("\"code\":\"c2\"");
        });
    }

    @Test
    public void aNewOrderRepeatsUntilTheServerConfirmsItOrClearNewOrderStopsIt() throws Exception {
        File data = tmp.newFolder();
        // The status file is rewritten later to change what the server answers.
        File status = TestSupport.write(new File(data, "serviceOrder/queryOrderStatus.json"), "{\"data\":\"待确认\"}");
        prefs().edit().putString("homeUrl", TestSupport.server(data)).commit();
        TestSupport.write(new File(MainApplication.voiceDir, "neworder.mp3"), "n");
        // A new-order alert, voicetype 0, started directly without a notification.
        Intent order = new Intent(app, TtsPlayerService.class).putExtra("voicelist", "[\"neworder.mp3\"]")
                .putExtra("voicetype", 0).putExtra("orderno", "N9");
        ServiceController<TtsPlayerService> controller = Robolectric.buildService(TtsPlayerService.class, order)
                .create().startCommand(0, 1);
        MediaPlayer player = ReflectionHelpers.getField(controller.get(), "mMediaPlayer");
        // The service asks the server for this order's status, num=N9, while it plays.
        TestSupport.waitFor("the order status check", () -> TestSupport.serverLog().contains("queryOrderStatus?num=N9"));
        waitPlaying(controller.get(), "neworder.mp3");

        // The server now answers a confirmed status; the repeating alert must stop.
        TestSupport.write(status, "{\"data\":\"已确认\"}");
        waitStopped(player);

        // The same running service gets the order again, as startId 2, and plays again.
        controller.withIntent(order).startCommand(0, 2);
        waitPlaying(controller.get(), "neworder.mp3");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((MainActivity.PageBridge) shadowOf((WebView) activity.findViewById(R.id.webview))
                .getJavascriptInterface("IbsClient")).clearNewOrder();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // clearNewOrder's intent is the last service start; it goes to the running service as
        // startId 3.
        Intent clear = started.get(started.size() - 1);
        assertEquals(TtsPlayerService.class.getName(), clear.getComponent().getClassName());
        controller.withIntent(clear).startCommand(0, 3);
        waitStopped(player);
    }

    @Test
    public void firstStartUnpacksVoicePackage() {
        // Only onCreate runs; no start command is needed to unpack the voice package.
        Robolectric.buildService(TtsPlayerService.class).create();
        // The three voice files must exist, and the stored checksum must equal this value.
        TestSupport.waitFor("voice package unpacked", () -> new File(MainApplication.voiceDir, "neworder.mp3").isFile()
                && new File(MainApplication.voiceDir, "cancelorder.mp3").isFile()
                && new File(MainApplication.voiceDir, "urge.mp3").isFile()
                && "667a8addcb87a09f14db2351b5be083b".equals(prefs().getString("voiceFileMd5_raw", "")));
    }

    @Test
    public void emptyVoiceListIsReportedWithItsOwnOrderNumber() throws Exception {
        AppSharedPreferences.set("homeUrl", TestSupport.server(tmp.newFolder()));
        // An empty list with its own order number; the report body must carry orderNo E1.
        Intent intent = new Intent(app, TtsPlayerService.class).putExtra("voicelist", "[]").putExtra("orderno", "E1");
        Robolectric.buildService(TtsPlayerService.class, intent).create().startCommand(0, 1);
        TestSupport.waitFor("the empty list report", () -> TestSupport.serverLog().contains("\"orderNo\":\"E1\""));
    }
}
