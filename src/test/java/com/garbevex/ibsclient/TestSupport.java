package com.garbevex.ibsclient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.garbevex.ibsclient.utils.AppSharedPreferences;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** The host's part shared by the tests and the start: the main looper, the stand-in server, media info. */
final class TestSupport {
    /** What the stand-in server printed: the requests the app sent. */
    private static final StringBuffer SERVER_LOG = new StringBuffer();

    static {
        // System.out is teed: output still prints, and a copy goes to SERVER_LOG, where the
        // server's request lines are read.
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                // A single byte is added as one char; only the array path decodes UTF-8.
                SERVER_LOG.append((char) b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                out.write(b, off, len);
                SERVER_LOG.append(new String(b, off, len, StandardCharsets.UTF_8));
            }
        }, true));
    }

    private TestSupport() {
    }

    /**
     * Starts at 0, so the first idle() steps the full 100 ms.
     */
    private static long lastIdle;

    /**
     * Runs the main looper's due tasks, moving Android's clock on as far as real time has moved (at
     * most 100 ms a call), so that the app's real-time timers and its looper keep their order.
     */
    static void idle() {
        long now = System.currentTimeMillis();
        // E.g. 35 ms since the last call steps 35 ms; 0 ms steps 1 ms; 5 s steps only 100 ms.
        long step = Math.max(1, Math.min(100, now - lastIdle));
        lastIdle = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Each wait fails after 30 s of real time.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // A real sleep, so the app's background threads and the server get time to run
                // between looper steps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for this much real time. */
    static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
    }

    /** Starts the stand-in server on a free port, answering from dataDir; returns its base URL. */
    static String server(File dataDir) throws IOException {
        // Port 0 lets the system pick a free port, so parallel servers do not clash.
        return "http://127.0.0.1:" + StandInServer.start(0, dataDir).getAddress().getPort();
    }

    static String serverLog() {
        return SERVER_LOG.toString();
    }

    static File write(File file, String text) throws IOException {
        // Creates parent folders for paths such as system/getUpdateInfo.json.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The host's part before each test. Robolectric gives each test a new app but keeps the statics of
     * the app's classes: the settings singleton and FileProvider's roots would point at the last
     * test's folders. Its MediaPlayer plays nothing real: every source is a 1 s media that prepares at once.
     */
    static void newApp() {
        ReflectionHelpers.setStaticField(AppSharedPreferences.class, "mAppSharedPreferences", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // 1000 ms long and prepared with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
}
