/*
 * Receives Huawei Mobile Services push events. New tokens are stored in shared preferences under
 * pushToken. Each data message is spoken through Worker.ttsPlay and posted on the EventBus as a
 * MainActivity.PushMessageEvent.
 */
package com.garbevex.ibsclient;

import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.garbevex.ibsclient.utils.AppSharedPreferences;
import com.garbevex.ibsclient.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class IbsHmsService extends HmsMessageService {
    private static final String TAG = "sl-IbsHmsService";
    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("create");
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        receiveToken(s);
    }

    /**
     * Both token callbacks end in receiveToken, so a token is stored the same way whether or not
     * it arrives with a bundle.
     */
    @Override
    public void onNewToken(String s, Bundle bundle) {
        super.onNewToken(s, bundle);
        receiveToken(s);
    }

    private void receiveToken(String s) {
        Timber.d("onNewToken: " + s);
        // An empty token never overwrites the stored one.
        if (!TextUtils.isEmpty(s)) {
            AppSharedPreferences.set("pushToken", s);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if (remoteMessage == null) {
            return;
        }
        String data = remoteMessage.getData();
        Timber.d("receive: " + data);

        if(!Utils.isEmpty(data)) {
            Timber.d("onPushMsg: " + data);
            JSONObject json = null;
            try {
                json = new JSONObject(data);
                // A payload with voicelist is spoken field by field, with msgType -1 when that
                // field is absent. Other JSON is spoken as its raw text. Data that is not JSON
                // skips speech but is still posted below.
                if (json.has("voicelist")) {
                    Worker.instance().ttsPlay(this, data, json.optString("code"),
                            json.optString("voicelist"), json.optString("serviceOrderNo"), json.optInt("msgType", -1));
                }
                else {
                    Worker.instance().ttsPlay(this, data, "", data, "", -1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            MainActivity.PushMessageEvent msgEvent = new MainActivity.PushMessageEvent(data);
            EventBus.getDefault().post(msgEvent);
        }

    }
}
