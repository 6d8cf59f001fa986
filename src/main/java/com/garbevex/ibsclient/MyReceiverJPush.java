/*
 * Receives JPush broadcasts and some system broadcasts, and dispatches on the intent action.
 * Custom messages and received notifications are spoken through Worker.ttsPlay and posted on the
 * EventBus as MainActivity.PushMessageEvent. An opened notification launches MainActivity with its
 * extra. After boot it starts the JPush service and sets a repeating alarm whose broadcast comes
 * back here to restart that service. Connection changes are stored in PushManager.mPushConnected.
 * Every branch runs inside one try block, so any exception, such as from a null bundle, is printed
 * and the broadcast is dropped.
 */
package com.garbevex.ibsclient;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.service.PushService;

import com.garbevex.ibsclient.utils.Utils;

import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MyReceiverJPush extends BroadcastReceiver {

    private static final String TAG = "sl-JIGUANG";
    /**
     * One pool for all receiver instances, as the system creates one instance per broadcast.
     */
    static final ScheduledExecutorService executorScheduler = Executors.newScheduledThreadPool(3);

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            Bundle bundle = intent.getExtras();
            // printBundle runs before the dispatch, so every broadcast's extras are logged in
            // full.
            Timber.d("[MyReceiverJPush] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                Timber.d("[MyReceiverJPush] 接收Registration Id : " + bundle.getString("cn.jpush.android.REGISTRATION_ID"));
            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                Timber.d("[MyReceiverJPush] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
                processCustomMessage(context, bundle);
            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                Timber.d("[MyReceiverJPush] 接收到推送下来的通知");
                int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                Timber.d("[MyReceiverJPush] 接收到推送下来的通知的ID: " + notifactionId);
                String alert = bundle.getString("cn.jpush.android.ALERT");
                Timber.d("[MyReceiverJPush] 接收到推送下来的通知的ALERT: " + alert);
                String extras = bundle.getString("cn.jpush.android.EXTRA");
                Timber.d("[MyReceiverJPush] 接收到推送下来的通知的EXTRA: " + extras);
                // The event is posted at once for every notification; only the speech waits.
                MainActivity.PushMessageEvent msgEvent = new MainActivity.PushMessageEvent(extras);
                EventBus.getDefault().post(msgEvent);
                // When Config.isDvsGroup() is false, the notification is also spoken two seconds
                // later on the pool, after onReceive has returned, using the context passed in.
                // Unlike custom messages, an extra without voicelist is not spoken.
                if(!Config.isDvsGroup()) {
                    executorScheduler.schedule(() -> {
                        if (extras.isEmpty()) {
                            return;
                        }
                        JSONObject json = null;
                        try {
                            json = new JSONObject(extras);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (json.has("voicelist")) {
                            Worker.instance().ttsPlay(context, extras, json.optString("code"),
                                    json.optString("voicelist"), json.optString("serviceOrderNo"), json.optInt("msgType", -1));
                        }
                    }, 2, TimeUnit.SECONDS);
                }
            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                Timber.d("[MyReceiverJPush] 用户点击打开了通知");
                String msg = bundle.getString("cn.jpush.android.EXTRA");
                Timber.d("[MyReceiverJPush] 接收到拥挤点击的通知的EXTRA: " + msg);
                // Tapping a notification opens MainActivity carrying the notification's extra
                // string.
                Utils.startMainActivityWithPushMsg(context, msg);
            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                Timber.d("[MyReceiverJPush] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
            } else if("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
                // Bring up the JPush service after boot and set the restart alarm
                Intent jpushService = new Intent(context, PushService.class);
                Utils.startService(context, jpushService);
                alarmPush(context);
            } else if("com.garbevex.ibsclient.alarm.jpush".equals(intent.getAction())) {
                // Broadcast from the alarm set in alarmPush; it restarts the JPush service each
                // time the alarm fires.
                Intent jpushService = new Intent(context, PushService.class);
                Utils.startService(context, jpushService);
            } else if("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                // Stores the new connection state in PushManager's static flag, or false when the
                // extra is missing.
                PushManager.mPushConnected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                Timber.d("[MyReceiverJPush]" + intent.getAction() +" connected:" + PushManager.mPushConnected);
            } else {
                Timber.d("[MyReceiverJPush] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Schedules the alarm.jpush broadcast to fire one second from now and then every 60 000 ms,
     * waking the device. Request code 0 with no flags makes a later boot get back the same
     * PendingIntent. setRepeating with an equal intent therefore replaces the earlier alarm
     * instead of adding a second one.
     */
    private void alarmPush(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        calendar.add(Calendar.SECOND, 1);
        Intent intent = new Intent("com.garbevex.ibsclient.alarm.jpush");
        PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                60 * 1000, pintent);
    }

    /**
     * Handled as IbsHmsService handles an HMS data message: spoken, and passed to the page.
     */
    private void processCustomMessage(Context context, Bundle bundle) {
        String data = bundle.getString("cn.jpush.android.MESSAGE");
        // A message that Utils.isEmpty rejects is dropped with neither speech nor an event.
        if (Utils.isEmpty(data)) {
            return;
        }
        // Text that is not JSON skips speech but is still posted; JSON without voicelist is spoken
        // as its raw text.
        try {
            JSONObject json = new JSONObject(data);
            if (json.has("voicelist")) {
                Worker.instance().ttsPlay(context, data, json.optString("code"),
                        json.optString("voicelist"), json.optString("serviceOrderNo"), json.optInt("msgType", -1));
            } else {
                Worker.instance().ttsPlay(context, data, "", data, "", -1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventBus.getDefault().post(new MainActivity.PushMessageEvent(data));
    }

    //打印所有的 intent extra 数据
    public static String printBundle(Bundle bundle) {
        // Formats each extra as a newline-led key:value line, and returns an empty string for a
        // null bundle. NOTIFICATION_ID and CONNECTION_CHANGE are read with their typed getters,
        // and a JSON EXTRA is split into one line per key. For example, {"code":"7"} gives
        // key:cn.jpush.android.EXTRA, value: [code - 7].
        StringBuilder sb = new StringBuilder();
        if (bundle == null) {
            return sb.toString();
        }
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            }else if(key.equals("cn.jpush.android.CONNECTION_CHANGE")){
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            }else if(key.equals("cn.jpush.android.EXTRA")){
                // An empty EXTRA adds no line, and invalid JSON is only logged, so it adds none
                // either.
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    Timber.d("This message has no Extra data");
                    continue;
                }
                try {
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it =  json.keys();
                    while (it.hasNext()) {
                        String myKey = it.next();
                        sb.append("\nkey:" + key + ", value: [" + myKey + " - " +json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    Timber.d("Get message extra JSON error!");
                }
            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.get(key));
            }
        }
        return sb.toString();
    }
}
