package com.garbevex.ibsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garbevex.ibsclient.player.JsMediaPlayer;
import com.garbevex.ibsclient.player.PlayerController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The page's media (job 12) through MainActivity's "MediaPlayer" bridge, PlayerController and SunPlayer. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerFixesTest {
    private static final String BEGIN = "{\"type\":\"EVENT_MEDIA_BEGINING\"}";
    private static final String END = "{\"type\":\"EVENT_MEDIA_END\"}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private JsMediaPlayer page;
    private ViewGroup player;

    @Before
    public void setUp() {
        TestSupport.newApp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        page = (JsMediaPlayer) shadowOf(web).getJavascriptInterface("MediaPlayer");
        player = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.main_container)).getChildAt(0);
    }

    /** PlayerController is static: stop this test's player and let its 300 ms timers land before the next page. */
    @After
    public void tearDown() throws InterruptedException {
        PlayerController.stop();
        Thread.sleep(400);
    }

    /** Faults 1, 2, 5: start right after open plays once prepared; the ready event (7) is not queued. */
    @Test
    public void openThenStartAtOncePlays() {
        page.open("http://127.0.0.1/a.mp4");
        page.start();
        TestSupport.waitFor("the playing event", () -> !page.mEventDeque.isEmpty());
        assertTrue(PlayerController.isPlaying());
        assertEquals(BEGIN, page.getEvent());
        assertNull(page.getEvent());
        assertEquals(View.INVISIBLE, player.getChildAt(2).getVisibility());
    }

    /** Fault 3: open keeps the area that setVideoDisplayArea gave (density 1: x 10, y 20, 300 x 200). */
    @Test
    public void openAfterSetVideoDisplayAreaKeepsTheArea() {
        page.setVideoDisplayArea(10, 20, 300, 200);
        page.open("http://127.0.0.1/a.mp4");
        TestSupport.idle();
        assertEquals(new Rect(10, 20, 300, 200), PlayerController.getRect());
    }

    /** Faults 4, 5: repeats=2 plays twice, then the page hears the end and the black cover shows. */
    @Test
    public void repeatsTwoPlaysTwiceThenEnds() {
        List<String> events = new ArrayList<>();
        page.open("http://127.0.0.1/a.mp4?repeats=2");
        page.start();
        TestSupport.waitFor("the end event", () -> {
            for (String e; (e = page.getEvent()) != null; ) {
                events.add(e);
            }
            return events.contains(END);
        });
        assertEquals(Arrays.asList(BEGIN, BEGIN, END), events);
        assertEquals(PlayerController.PLAY_STATE_READY, PlayerController.getCurrPlayState());
        assertEquals(View.VISIBLE, player.getChildAt(2).getVisibility());
    }

    /** Fault 6: fast forward asks the media's own URL (which has a query) for frames, and gets them. */
    @Test
    public void fastForwardFetchesFramesFromTheMediaUrl() throws Exception {
        File dir = tmp.newFolder();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "frame.png"))) {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        page.open(TestSupport.server(dir) + "/v.mp4?id=1");
        page.start();
        TestSupport.waitFor("playing", PlayerController::isPlaying);
        assertTrue(PlayerController.play(PlayerController.PLAY_MODE_FAST_FORWARD, 2));
        TestSupport.waitFor("a frame", () -> PlayerController.getCurrPos() >= 500);
        assertTrue(TestSupport.serverLog().contains("GET /v.mp4?id=1&pos="));
    }
}
