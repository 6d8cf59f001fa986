package com.garbevex.ibsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.webkit.WebView;

import com.garbevex.ibsclient.utils.AppSharedPreferences;
import com.garbevex.ibsclient.utils.IbsFileUtils;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Widget (11), boot alarm and custom message (2), empty voice list report (4), UTF-8 text (14). */
@RunWith(RobolectricTestRunner.class)
public class JobFixesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.newApp();
    }

    @Test
    public void twoWidgetsBothOpenMainActivity() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        for (int id : widgets.createWidgets(NewAppWidget.class, R.layout.new_app_widget, 2)) {
            widgets.getViewFor(id).findViewById(R.id.appwidget_main).performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        }
    }

    @Test
    public void bootSetsTheRestartAlarm() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(60 * 1000, alarm.getIntervalMs());
        assertEquals("com.garbevex.ibsclient.alarm.jpush", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void customMessageReachesThePageAndIsSpoken() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).clearStartedServices();
        String msg = "{\"voicelist\":\"[\\\"urge.mp3\\\"]\",\"serviceOrderNo\":\"C1\"}";
        app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").putExtra("cn.jpush.android.MESSAGE", msg));
        TestSupport.idle();
        WebView web = activity.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("onPushMessage(\"{\\\"voicelist"));
        Intent speak = shadowOf(app).getNextStartedService();
        assertEquals("[\"urge.mp3\"]", speak.getStringExtra("voicelist"));
        assertEquals("C1", speak.getStringExtra("orderno"));
    }

    @Test
    public void emptyVoiceListIsReportedWithItsOwnOrderNumber() throws Exception {
        AppSharedPreferences.set("homeUrl", TestSupport.server(tmp.newFolder()));
        Intent intent = new Intent(app, TtsPlayerService.class).putExtra("voicelist", "[]").putExtra("orderno", "E1");
        Robolectric.buildService(TtsPlayerService.class, intent).create().startCommand(0, 1);
        TestSupport.waitFor("the empty list report", () -> TestSupport.serverLog().contains("\"orderNo\":\"E1\""));
    }

    @Test
    public void chineseTextLongerThan8KbReadsBackWhole() throws Exception {
        String text = new String(new char[3000]).replace('\0', '语');
        File file = tmp.newFile();
        IbsFileUtils.saveText(text, file);
        assertEquals(text, IbsFileUtils.readTextStream(new FileInputStream(file)));
    }
}
