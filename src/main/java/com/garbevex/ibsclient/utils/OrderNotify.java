/*
 * Shows a fixed order-reminder notification through a lazily created singleton. The first
 * orderNotify call builds the manager, the channel and the notification from its context, and
 * later calls reuse them and ignore the context passed in. The notify call is always posted to the
 * main looper. Each post reuses NOTIFICATION_ID, so a new reminder replaces the one already shown.
 */
package com.garbevex.ibsclient.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.garbevex.ibsclient.R;

public class OrderNotify {
    private NotificationChannel mNotificationChannel;
    private NotificationManager mNotificationManager;
    private Notification mOrderNotification;

    private static final String CHANNEL_ID = "com.sunlight-tech.ibs.notificationChannel";
    private static final String CHANNEL_NAME = "订单提醒";
    private static final int NOTIFICATION_ID = 0;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile OrderNotify mInstance = null;
    public static OrderNotify getInstance() {
        if(mInstance == null) {
            synchronized (OrderNotify.class) {
                if(mInstance == null) {
                    mInstance = new OrderNotify();
                }
            }
        }
        return mInstance;
    }

    private OrderNotify() {}

    private void init(Context context) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, so older versions skip channel setup
        // and the builder's channel id is ignored there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            mNotificationChannel.setDescription("接到订单提醒进行通知");
            mNotificationChannel.enableLights(true);
            mNotificationChannel.setLightColor(Color.RED);
            mNotificationChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(mNotificationChannel);
        }

        // setAutoCancel removes the notification on tap, and setTimeoutAfter dismisses it after
        // 2300 ms even if it is never touched.
        mOrderNotification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name)+"订单消息")
                .setContentText("订单未处理")
                .setAutoCancel(true)
                .setTimeoutAfter(2300)
                .build();
    }

    public void orderNotify(Context context) {
        // Runs init only while either field is still null, so the first caller's context sets up
        // all later notifications.
        if(mNotificationManager == null || mOrderNotification == null) init(context);
        mHandler.post(()->popNotification());
    }

    /**
     * Field initializers run during construction whatever their position in the file, so the
     * handler exists before orderNotify can use it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private void popNotification() {
        mNotificationManager.notify(NOTIFICATION_ID, mOrderNotification);
    }
}
