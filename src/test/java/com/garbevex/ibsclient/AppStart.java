/*
 * Starts the app under Robolectric against the server given by the home.url system property, then
 * prints what ends up on the screen. It stores homeUrl, builds the app and MainActivity, and lets
 * queued work run for about two seconds. It then prints the loaded URL, the two bridges, the texts
 * of a showing dialog, the latest toast and the titles of posted notifications.
 */
package com.garbevex.ibsclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): Android's part, as Robolectric plays it. MainApplication, then MainActivity,
 * pointed at the hotel server by -Dhome.url; prints what the screen shows. Not a test: no Test suffix.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Written with commit before the app and the activity start, so the URL is in place when
        // onCreate loads it.
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putString("homeUrl", System.getProperty("home.url", "http://localhost:8080")).commit();
        TestSupport.newApp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A hundred rounds of idling with 20 ms sleeps, about two seconds, give work on other
        // threads time to finish and its main-thread posts time to run.
        for (int i = 0; i < 100; i++) {
            TestSupport.idle();
            Thread.sleep(20);
        }

        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("== screen of " + app.getString(R.string.app_name));
        System.out.println("WebView URL: " + shadowOf(webView).getLastLoadedUrl());
        for (String bridge : new String[]{"IbsClient", "MediaPlayer"}) {
            // Prints none for a bridge that was never registered.
            Object object = shadowOf(webView).getJavascriptInterface(bridge);
            System.out.println("bridge " + bridge + ": " + (object == null ? "none" : object.getClass().getName()));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is printed only while it is showing, as the texts of its views in order.
        System.out.println("dialog: " + (dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "none"));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
        }
    }

    /**
     * A TextView gives its text in brackets, and visible groups are walked depth first; other
     * views and hidden groups give nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
