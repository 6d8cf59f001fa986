/*
 * Static helpers shared by the app: the home URL and user id held in preferences, service starts
 * that follow the Android 8 foreground rules, the foreground notification, launching MainActivity
 * with a push message, and file, APK and bitmap conversions. The class keeps no state of its own
 * beyond constants.
 */
package com.garbevex.ibsclient.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import com.garbevex.ibsclient.MainActivity;
import com.garbevex.ibsclient.R;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers shared by the app's components.
 */
public class Utils {
    private static final String TAG = "sl-Utils";
    public static final String DEFAULT_HOME_URL = "http://localhost:8080";
    private static final String CHANNEL_ID = "ibsclient_service";

    /**
     * Like CommonCallback, with an extra total count.
     */
    public interface ICallback {
        void resp(int code, Object data, int total);
    }

    public static boolean isEmpty(String s) {
        // True for null as well as for the empty string.
        return s == null || s.isEmpty();
    }

    public static String getHomeUrl() {
        // Falls back to DEFAULT_HOME_URL when no homeUrl has been stored.
        return AppSharedPreferences.get("homeUrl", DEFAULT_HOME_URL);
    }

    public static String getUserId() {
        // Empty before the first login and after logout.
        return AppSharedPreferences.get("userId", "");
    }

    public static void startService(Context context, Intent intent) {
        // On Android 8 and later a background start has to be a foreground start, and the service
        // must then call startForeground promptly; startForeground below provides that call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void startForeground(Service service, int id) {
        // Notification channels exist only from Android 8 on; low importance means the
        // notification makes no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(service.getString(R.string.app_name))
                .build();
        // The id passed to startForeground must not be 0.
        service.startForeground(id, notification);
    }

    public static void startMainActivityWithPushMsg(Context context, String msg) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK allows the start from a context that is not an activity, such as a push
        // receiver; MainActivity reads the extra in handlePushMsg.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(MainActivity.EXTRA_PUSH_MSG, msg);
        context.startActivity(intent);
    }

    public static int huaweiHmsVersionCode(Context context) {
        try {
            // Returns the versionCode of the installed package, or 0 when it is not installed.
            return context.getPackageManager().getPackageInfo("com.huawei.hwid", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static void copyFile(InputStream in, String path) throws IOException {
        // Both streams are closed on exit, including the caller's input stream.
        try (InputStream is = in; OutputStream os = new FileOutputStream(path)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
        }
    }

    public static boolean apkIsValid(PackageManager pm, String path) {
        // A null result means the file cannot be parsed as a package archive.
        return pm.getPackageArchiveInfo(path, 0) != null;
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 is ignored; NO_WRAP keeps the Base64 text
        // on a single line.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }
}
