/*
 * Turns a push message's voice list into playback by TtsPlayerService and posts voice-status
 * reports to the server. ttsPlay either passes a ready JSON list of file names straight on, or
 * first synthesises the text into an mp3 with TtsPlayer. startPlayer then packs the fields into
 * the service intent. reportVoiceStatus sends its fields on a new thread and only logs the reply.
 */
package com.garbevex.ibsclient;

import android.content.Context;
import android.content.Intent;

import com.garbevex.ibsclient.utils.HttpUtil;
import com.garbevex.ibsclient.utils.PostBody;
import com.garbevex.ibsclient.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;

import timber.log.Timber;

/**
 * Speaks push messages through TtsPlayerService and reports voice problems to the server.
 */
public class Worker {
    private static final String TAG = "sl-Worker";
    /**
     * Created when the class loads, so instance() never returns null.
     */
    private static final Worker sInstance = new Worker();

    public static Worker instance() {
        return sInstance;
    }

    /**
     * A voicelist that is a JSON array of file names is played as it is; any other text is
     * synthesised into an mp3 in the voice folder first.
     */
    public void ttsPlay(Context context, String msg, String code, String voicelist, String serviceOrderNo, int msgType) {
        // With a null or empty voice list, nothing is played.
        if (Utils.isEmpty(voicelist)) {
            return;
        }
        try {
            // The parse serves only as a test; the original string, not a re-serialised array, is
            // passed on.
            new JSONArray(voicelist);
            startPlayer(context, msg, code, voicelist, serviceOrderNo, msgType);
            return;
        } catch (JSONException e) {
            Timber.d("ttsPlay: not a voice list, synthesising");
        }
        File dir = new File(MainApplication.voiceDir);
        dir.mkdirs();
        // The same text always maps to the same file name: a hashCode of 255 gives tts-ff.mp3, and
        // a negative one such as -1 gives eight hex digits, tts-ffffffff.mp3.
        String name = "tts-" + Integer.toHexString(voicelist.hashCode()) + ".mp3";
        new TtsPlayer(new File(dir, name)).run(voicelist, (respCode, data) -> {
            // Only a 200 result starts playback, and the service then gets a one-element list such
            // as ["tts-ff.mp3"].
            if (respCode == 200) {
                startPlayer(context, msg, code, new JSONArray().put(name).toString(), serviceOrderNo, msgType);
            }
        });
    }

    private void startPlayer(Context context, String msg, String code, String voicelist, String orderNo, int voiceType) {
        Intent intent = new Intent(context, TtsPlayerService.class);
        intent.putExtra("msg", msg);
        intent.putExtra("code", code);
        intent.putExtra("voicelist", voicelist);
        intent.putExtra("orderno", orderNo);
        intent.putExtra("voicetype", voiceType);
        Utils.startService(context, intent);
    }

    public void reportVoiceStatus(Context context, String msg, String code, String orderNo, int status, int type) {
        reportVoiceStatus(context, msg, code, orderNo, status, type, "");
    }

    /** status 2: empty voice list, 3: voice file missing, 4: player error. */
    public void reportVoiceStatus(Context context, String msg, String code, String orderNo, int status, int type, String voiceName) {
        // Each field is put into the body under the name the server reads; the shorter overload
        // sends an empty voiceName.
        PostBody body = new PostBody().put("userId", Utils.getUserId()).put("msg", msg).put("code", code)
                .put("orderNo", orderNo).put("status", status).put("type", type).put("voiceName", voiceName);
        String url = Utils.getHomeUrl() + "/system/reportVoiceStatus";
        // The request runs on its own thread, so callers do not wait on the network; the reply is
        // only logged.
        new Thread(() -> Timber.d("reportVoiceStatus: " + new HttpUtil(url, 5000).request(body.build()))).start();
    }
}
