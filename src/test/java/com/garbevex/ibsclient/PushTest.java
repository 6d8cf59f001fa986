/*
 * Exercises the push paths: JPush broadcasts into MyReceiverJPush, the HMS service, the page
 * bridge's login and logout, the boot broadcast, and PushManager's manufacturer check. setUp
 * registers the test on the default EventBus, so each MainActivity.PushMessageEvent lands in the
 * page list, and tearDown unregisters it because that bus is shared by the whole process. A
 * message reaches the page either as that event or as a javascript: URL loaded into the WebView.
 * Speech shows up as a TtsPlayerService intent taken from the application shadow's started
 * services.
 */
package com.garbevex.ibsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import com.garbevex.ibsclient.utils.AppSharedPreferences;
import com.garbevex.ibsclient.utils.Utils;
import com.huawei.hms.push.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Broadcasts, started services and started activities are all read back through this context's
     * shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The msg of each PushMessageEvent, in arrival order.
     */
    private final List<String> page = new ArrayList<>();

    /**
     * EventBus finds this method by its annotation and its parameter type; it must stay public.
     */
    @Subscribe
    public void onPushMessageEvent(MainActivity.PushMessageEvent event) {
        page.add(event.msg);
    }

    @Before
    public void setUp() {
        // Clears the app's statics before the subscriber is registered.
        TestSupport.newApp();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Counts every live JVM thread whose name starts with "pool-", the name the JDK's default
     * executor thread factory gives, so threads from any such pool are counted.
     */
    private static long poolThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    /** Each notification is a new receiver; their delayed speech shares one pool of threads. */
    @Test
    public void notificationsDoNotPileUpThreads() {
        Intent notification = new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED").putExtra("cn.jpush.android.EXTRA", "{}");
        for (int i = 0; i < 3; i++) {
            new MyReceiverJPush().onReceive(app, notification);
        }
        // The baseline is taken after three notifications, so any shared pool already exists.
        long threads = poolThreads();
        for (int i = 0; i < 5; i++) {
            new MyReceiverJPush().onReceive(app, notification);
        }
        // At most the baseline: five more receivers add no threads, though some may have ended.
        assertTrue(poolThreads() <= threads);
    }

    @Test
    public void hmsKeepsTheTokenAndSpeaksAndForwardsADataMessage() {
        IbsHmsService service = Robolectric.buildService(IbsHmsService.class).create().get();
        service.onNewToken("token-1");
        // An empty token with a null bundle must leave the stored "token-1" in place.
        service.onNewToken("", null);
        assertEquals("token-1", AppSharedPreferences.get("pushToken"));

        // voicelist is itself a JSON array held in a string; msgType 0 must come out as voicetype
        // 0 and serviceOrderNo as orderno.
        String data = "{\"voicelist\":\"[\\\"neworder.mp3\\\"]\",\"code\":\"c1\",\"serviceOrderNo\":\"n1\",\"msgType\":0}";
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(Collections.singletonList(data), page);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TtsPlayerService.class.getName(), started.getComponent().getClassName());
        assertEquals("[\"neworder.mp3\"]", started.getStringExtra("voicelist"));
        assertEquals("n1", started.getStringExtra("orderno"));
        assertEquals(0, started.getIntExtra("voicetype", -1));
    }

    @Test
    public void anOpenedNotificationOpensMainActivityWithItsMessage() {
        // The activity must exist before the receiver runs, so that newIntent can hand it the
        // opened intent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        new MyReceiverJPush().onReceive(app, new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
                .putExtra("cn.jpush.android.EXTRA", "{\"a\":1}"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // newIntent delivers the message and idle runs the load; the extra {"a":1} must appear
        // with its quotes escaped inside a JS string literal.
        controller.newIntent(opened);
        TestSupport.idle();
        assertEquals("javascript:if (window.onPushMessage) onPushMessage(\"{\\\"a\\\":1}\");",
                shadowOf((WebView) controller.get().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void loginResumesPushForTheUserAndLogoutStopsIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.PageBridge bridge = (MainActivity.PageBridge) shadowOf((WebView) activity.findViewById(R.id.webview))
                .getJavascriptInterface("IbsClient");
        // Logout stops JPush and leaves the user id as the empty string; login("u7") resumes it
        // and stores u7.
        bridge.logout();
        assertTrue(JPushInterface.isPushStopped(activity));
        assertEquals("", Utils.getUserId());

        bridge.login("u7");
        assertFalse(JPushInterface.isPushStopped(activity));
        assertEquals("u7", Utils.getUserId());
    }

    @Test
    public void onAHuaweiWithoutCurrentMobileServicesPushWarns() {
        // This static is not restored here; with this name, init must end on this warning toast.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
        PushManager.getInstance().init(app);
        assertEquals("华为移动服务太低，应用将无法收到推送消息!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootSetsTheRestartAlarm() {
        // The broadcast is dispatched on the main looper, so idle runs the boot receiver before
        // the alarm is read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The alarm repeats every 60 000 ms, and its PendingIntent carries the JPush alarm action.
        assertEquals(60 * 1000, alarm.getIntervalMs());
        assertEquals("com.garbevex.ibsclient.alarm.jpush", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void customMessageReachesThePageAndIsSpoken() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops services started during the activity's setup, so the next started service is the
        // one this message starts.
        shadowOf(app).clearStartedServices();
        String msg = "{\"voicelist\":\"[\\\"urge.mp3\\\"]\",\"serviceOrderNo\":\"C1\"}";
        app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").putExtra("cn.jpush.android.MESSAGE", msg));
        TestSupport.idle();
        WebView web = activity.findViewById(R.id.webview);
        // Only the start of the call is matched; the message's quotes are escaped in the URL.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("onPushMessage(\"{\\\"voicelist"));
        Intent speak = shadowOf(app).getNextStartedService();
        assertEquals("[\"urge.mp3\"]", speak.getStringExtra("voicelist"));
        assertEquals("C1", speak.getStringExtra("orderno"));
    }
}
