package com.garbevex.ibsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garbevex.ibsclient.player.JsMediaPlayer;
import com.garbevex.ibsclient.player.PlayerController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowMediaPlayer;

/** The page's media through MainActivity's "MediaPlayer" bridge, PlayerController and SunPlayer. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
    /**
     * The exact JSON strings that page.getEvent() returns; a test compares the whole string, so
     * any change to field order or spacing fails it.
     */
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
        // The object the activity registers under "MediaPlayer"; calling it directly stands in for
        // the page's JavaScript.
        page = (JsMediaPlayer) shadowOf(web).getJavascriptInterface("MediaPlayer");
        // The first child of main_container is the player; its child 2 is the black cover, hidden
        // while playing and shown after the end.
        player = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.main_container)).getChildAt(0);
    }

    /** PlayerController is static: stop this test's player and let its 300 ms timers land before the next page. */
    @After
    public void tearDown() throws InterruptedException {
        PlayerController.stop();
        // Real time, not looper time: the player's 300 ms timers run on the wall clock, so 400 ms
        // lets them fire before the next test's page.
        Thread.sleep(400);
    }

    /** Start right after open plays once prepared; the MEDIA_READY event is not queued. */
    @Test
    public void openThenStartAtOncePlays() {
        page.open("http://127.0.0.1/a.mp4");
        page.start();
        // Waits for the event itself, not the play state, so the two reads below do not race the
        // queue.
        TestSupport.waitFor("the playing event", () -> !page.mEventDeque.isEmpty());
        assertTrue(PlayerController.isPlaying());
        assertEquals(BEGIN, page.getEvent());
        // Exactly one event: the ready event after prepare must not be queued for the page.
        assertNull(page.getEvent());
        assertEquals(View.INVISIBLE, player.getChildAt(2).getVisibility());
    }

    /**
     * The player's rules: no track list before any media; a resume in the last second (here all of
     * the 1 s media) plays from the start, a seek while paused from where it goes; a paused loop
     * stays paused.
     */
    @Test
    public void tracksSeekResumeAndPauseKeepTheirRules() throws Exception {
        assertTrue(PlayerController.getAudioTracks().isEmpty());

        page.open("http://127.0.0.1/a.mp4");
        page.start();
        TestSupport.waitFor("playing", PlayerController::isPlaying);
        TestSupport.idleFor(100);
        page.pause();
        page.resume();
        TestSupport.idleFor(200);
        int position = page.getCurrentPlayTime();
        // A 1 s media is all "last second", so resume restarts it; 200 ms later the position is
        // small, not about 300.
        assertTrue(position > 0 && position < 500);

        page.stop();
        // A 5 s media: 4500 falls in the last second, 1000 does not.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        page.open("http://127.0.0.1/c.mp4");
        page.start();
        // A seek issued before the player is prepared must not stop play from starting.
        page.seek(4500);
        TestSupport.waitFor("playing", PlayerController::isPlaying);
        page.pause();
        page.seek(1000);
        TestSupport.idle();
        // A seek while paused moves the position even though nothing plays.
        assertTrue(page.getCurrentPlayTime() >= 1000);

        page.stop();
        page.open("http://127.0.0.1/b.mp4?loop");
        page.start();
        TestSupport.waitFor("playing", PlayerController::isPlaying);
        page.pause();
        TestSupport.idle();
        // 13 s of looper time covers many rounds of the 1 s loop; none may restart the paused
        // player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        // Also lets the seeks' delayed events (1 s) land here, not in the next test.
        TestSupport.idleFor(1000);
        assertEquals(PlayerController.PLAY_STATE_PAUSED, PlayerController.getCurrPlayState());
    }

    /** Open keeps the area that setVideoDisplayArea gave (density 1: x 10, y 20, 300 x 200). */
    @Test
    public void openAfterSetVideoDisplayAreaKeepsTheArea() {
        page.setVideoDisplayArea(10, 20, 300, 200);
        page.open("http://127.0.0.1/a.mp4");
        TestSupport.idle();
        assertEquals(new Rect(10, 20, 300, 200), PlayerController.getRect());
    }

    /** The page's events until the end event, and those of the next 1.5 s. */
    private List<String> eventsToTheEnd() throws InterruptedException {
        List<String> events = new ArrayList<>();
        TestSupport.waitFor("the end event", () -> {
            for (String e; (e = page.getEvent()) != null; ) {
                events.add(e);
            }
            return events.contains(END);
        });
        // The extra 1.5 s catches a replay that would follow the end event.
        TestSupport.idleFor(1500);
        for (String e; (e = page.getEvent()) != null; ) {
            events.add(e);
        }
        return events;
    }

    /**
     * repeats=2 plays twice, then the page hears the end and the black cover shows; a
     * repeats or loop marker first in a query leaves the other parameters behind the "?".
     */
    @Test
    public void repeatsTwoPlaysTwiceThenEnds() throws Exception {
        page.open("http://127.0.0.1/a.mp4?repeats=2&ch=3");
        page.start();
        // Two plays give two begin events and only one end event.
        assertEquals(Arrays.asList(BEGIN, BEGIN, END), eventsToTheEnd());
        // Only the repeats=2 marker and its "&" go; ch=3 moves up behind the "?".
        assertEquals("http://127.0.0.1/a.mp4?ch=3", PlayerController.getMediaUrl());
        assertEquals(PlayerController.PLAY_STATE_READY, PlayerController.getCurrPlayState());
        assertEquals(View.VISIBLE, player.getChildAt(2).getVisibility());

        page.open("http://127.0.0.1/b.mp4?loop&ch=3");
        TestSupport.idle();
        assertEquals("http://127.0.0.1/b.mp4?ch=3", PlayerController.getMediaUrl());
    }

    /** A player error during a single play ends it once: no replay after the end. */
    @Test
    public void anErrorDuringASinglePlayEndsItOnce() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            // The error comes at 600 ms, before the 1000 ms media ends, so the end event is the
            // error's and no replay follows.
            info.scheduleErrorAtOffset(600, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        page.open("http://127.0.0.1/a.mp4");
        page.start();
        assertEquals(Arrays.asList(BEGIN, END), eventsToTheEnd());
        assertEquals(PlayerController.PLAY_STATE_READY, PlayerController.getCurrPlayState());
    }

    /** Fast forward asks the media's own URL (which has a query) for frames, and gets them. */
    @Test
    public void fastForwardFetchesFramesFromTheMediaUrl() throws Exception {
        File dir = tmp.newFolder();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "frame.png"))) {
            // A 2 x 2 PNG in the server's folder gives fast forward a decodable frame.
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        page.open(TestSupport.server(dir) + "/v.mp4?id=1");
        page.start();
        TestSupport.waitFor("playing", PlayerController::isPlaying);
        // Fast forward at speed 2.
        assertTrue(PlayerController.play(PlayerController.PLAY_MODE_FAST_FORWARD, 2));
        // The position reaches 500 only once a fetched frame has been taken.
        TestSupport.waitFor("a frame", () -> PlayerController.getCurrPos() >= 500);
        // The media URL's own query is kept, and pos is added after it with "&".
        assertTrue(TestSupport.serverLog().contains("GET /v.mp4?id=1&pos="));
    }
}
