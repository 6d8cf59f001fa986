/*
 * Plays voice clip files one after another through a single reused MediaPlayer, driven by intents
 * that carry a JSON array of file names. Each onStartCommand appends the names to the regular
 * queue and records msg, code and order number per queue position for status reports. A voicetype
 * of 0 also copies the names into a second list, which keeps looping once the regular queue
 * drains. Every advance goes through nextVoice, posted to the handler made on the main thread, and
 * the completion and error listeners call it again to chain playback. A timed order-status poller
 * ends the loop, and the bundled voice archive is unpacked when its marker preference is not set.
 */
package com.garbevex.ibsclient;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.garbevex.ibsclient.utils.AppSharedPreferences;
import com.garbevex.ibsclient.utils.HttpUtil;
import com.garbevex.ibsclient.utils.OrderNotify;
import com.garbevex.ibsclient.utils.Utils;
import com.garbevex.ibsclient.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import timber.log.Timber;

public class TtsPlayerService extends Service {

    private static final String TAG = "sl-TtsPlayerService";
    private Handler mHandler = new Handler();
    private AudioManager am;
    private MediaPlayer mMediaPlayer;

    private boolean mAudioFocus = false;
    private ArrayList<String> mVoiceList = new ArrayList<>();
    /**
     * -1 means no entry of mVoiceList has started yet. nextVoice pre-increments, so while the
     * queue plays this points at the current clip.
     */
    private int mVoiceIndex = -1;
    private ArrayList<String> mVoiceListNewOrder = new ArrayList<>();
    /**
     * Stays -1 until the regular queue drains. nextVoice walks this list only after that,
     * restarting it from 0 each time it runs out, so its clips repeat until clearMultiVoice or the
     * poller empties it.
     */
    private int mVoiceIndexNewOrder = -1;
    private String mHomeUrl = null;

    /**
     * Asks the main activity to refresh the voice files on a new thread; it is scheduled ten
     * minutes after a clip is missing or fails to play.
     */
    Runnable updateVoiceRunnable = () -> new Thread(() -> {
        MainActivity.instance().updateVoiceFile();
    }).start();

    /**
     * These three maps are keyed by position in mVoiceList, not by clip name. Their entries
     * outlive a cleared queue and are overwritten when the same positions are filled again.
     */
    Map<Integer, String> mCodeMaps = new HashMap<>();
    Map<Integer, String> mServiceMaps = new HashMap<>();
    Map<Integer, String> mMsgMaps = new HashMap<>();
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };
    String orderno;
    int checkOrderCount = 0;
    /**
     * Polls the order status every 5 seconds, the first run 10 seconds after a voicetype 0 batch.
     * Checks run while checkOrderCount is 0 to 15, at 10, 15, ... 85 seconds. The run at 90
     * seconds finds 16 and empties the looping list, so repeats stop within about 90 seconds even
     * if the status never changes.
     */
    Runnable mClearNewVoiceRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "mClearNewVoiceRunnable, checkOrderCount:" + checkOrderCount);
            if (checkOrderCount < 16) {
                new Thread(() -> {
                    // The request runs on a plain thread because it waits for the reply. Without a
                    // home URL or order number there is nothing to ask, but the next poll is still
                    // scheduled below.
                    if (TextUtils.isEmpty(mHomeUrl) || TextUtils.isEmpty(orderno)) {
                        return;
                    }
                    String url = String.format("%s/serviceOrder/queryOrderStatus?num=%s", mHomeUrl, orderno);
                    Log.e(TAG, "mClearNewVoiceRunnable, url:" + url);
                    String response = new HttpUtil(url, 5000).request();
                    if (!TextUtils.isEmpty(response)) {
                        // Any non-empty reply lacking the pending-confirmation text ends the loop.
                        // clearMultiVoice is posted back so the list changes on the handler's
                        // thread and the pending poll is cancelled.
                        if (!response.contains("待确认")) {
                            mHandler.post(() -> {
                                clearMultiVoice();
                            });
                        }
                    }
                }).start();
                checkOrderCount++;
                mHandler.postDelayed(this, 5 * 1000);
            } else {
                mVoiceListNewOrder.clear();
                mVoiceIndexNewOrder = -1;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        AppSharedPreferences.init(getApplicationContext());
        mHomeUrl = Utils.getHomeUrl();
        initTts();
        Utils.startForeground(this, 1);
        am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.silent);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Completion and error both advance the queue, so one bad file does not hold up the clips
        // behind it. Returning true from the error listener marks the error handled, which keeps
        // the completion listener from also firing.
        mMediaPlayer.setOnCompletionListener(mp -> {
            nextVoice();
        });
        mMediaPlayer.setOnPreparedListener(mp -> {
            mMediaPlayer.start();
        });
        mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Timber.d("OnErrorListener");
            // Status is reported only while a regular-queue entry is current; during the looping
            // list mVoiceIndex is -1 and nothing is sent.
            if (mVoiceIndex >= 0 && mVoiceIndex < mVoiceList.size()) {
                Worker.instance().reportVoiceStatus(this, mMsgMaps.get(mVoiceIndex),
                        mCodeMaps.get(mVoiceIndex), mServiceMaps.get(mVoiceIndex), 4, 1, mVoiceName);
            }
            // Removing before posting keeps at most one pending refresh, timed ten minutes after
            // the latest failure.
            mHandler.removeCallbacks(updateVoiceRunnable);
            mHandler.postDelayed(updateVoiceRunnable, 10 * 60 * 1000);
            nextVoice();
            return true;
        });
        // With both lists empty at creation this reaches the drain branch and only gives up audio
        // focus.
        nextVoice();
    }

    private void nextVoice() {
        mHandler.post(() -> {
            if (mVoiceIndexNewOrder >= 0 && (mVoiceIndexNewOrder + 1) < mVoiceListNewOrder.size()) {
                String msg = mVoiceListNewOrder.get(++mVoiceIndexNewOrder);
                play(msg);
                return;
            }
            // Example: one voicetype 0 batch [a, b] fills both lists, so a, b play from the
            // regular queue, then a, b, a, b ... from the looping list. Each time that list runs
            // out, this check fails on the emptied regular queue and the else branch restarts it
            // at index 0.
            if ((mVoiceIndex + 1) < mVoiceList.size()) {
                mVoiceIndex++;
                String voiceName = mVoiceList.get(mVoiceIndex);
                play(voiceName);
            } else {
                mVoiceList.clear();
                mVoiceIndex = -1;
                mVoiceIndexNewOrder = -1;
                // With mVoiceIndexNewOrder just reset, this tests whether the looping list is
                // empty; only then does playback stop and audio focus go back.
                if ((mVoiceIndexNewOrder + 1) >= mVoiceListNewOrder.size()) {
                    mVoiceIndexNewOrder = -1;
                    mVoiceList.clear();
                    mVoiceIndex = -1;
                    am.abandonAudioFocus(afChangeListener);
                    mAudioFocus = false;
                } else {
                    String msg = mVoiceListNewOrder.get(++mVoiceIndexNewOrder);
                    play(msg);
                }
            }
        });
    }

    String mVoiceName;

    private void play(String voiceName) {
        mVoiceName = voiceName;
        // Focus is requested once per run of the queue, and the flag is cleared when nextVoice
        // finds both lists used up. If the request is refused, the clip still plays and the next
        // clip asks again.
        if (!mAudioFocus) {
            if (am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocus = true;
            }
        }
        File voiceFile = new File(MainApplication.voiceDir + voiceName);
        if (voiceFile.exists()) {
            Timber.d("nextVoice: " + voiceName);
            play(MainApplication.voiceDir, voiceName);
        } else {
            if (mVoiceIndex >= 0 && mVoiceIndex < mVoiceList.size()) {
                Worker.instance().reportVoiceStatus(this, mMsgMaps.get(mVoiceIndex),
                        mCodeMaps.get(mVoiceIndex), mServiceMaps.get(mVoiceIndex), 3, 1, mVoiceName);
            }
            mHandler.removeCallbacks(updateVoiceRunnable);
            mHandler.postDelayed(updateVoiceRunnable, 10 * 60 * 1000);
            nextVoice();
        }
    }

    private void play(String dirPath, String fileName) {
        File file = new File(dirPath, fileName);
        if (file.exists()) {
            // stop and reset return the player to the idle state that setDataSource needs.
            // Playback then begins in the prepared listener once prepareAsync finishes.
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            try {
                mMediaPlayer.setDataSource(file.getAbsolutePath());
                mMediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                nextVoice();
            }
        }
    }

    private void initTts() {

        // Extraction is skipped only when the stored raw marker equals the bundled value and the
        // voice directory exists. If either is missing, the bundled archive is unpacked again.
        if (MainApplication.PREF_VOICE_MD5_RAW_VALUE.equals(AppSharedPreferences.get(MainApplication.PREF_VOICE_MD5_RAW)) &&
                new File(MainApplication.voiceDir).exists()) {
            Timber.d("!AppSharedPreferences.get(MainApplication.PREF_VOICE_MD5, \"\").isEmpty() && new File(MainApplication.voideFilepath).exists()");
            return;
        }
        new Thread(() -> {
            String archivePath = getFilesDir() + "/voice.zip";
            try {
                Utils.copyFile(getResources().openRawResource(R.raw.voice), archivePath);
                ZipUtils.unzip(archivePath, MainApplication.voiceDir);
                // PREF_VOICE_MD5 is seeded only when empty, so a value already stored is kept,
                // while the raw marker and version are written on every successful unpack. An
                // exception earlier leaves all three unchanged, so the next onCreate tries again.
                if (AppSharedPreferences.get(MainApplication.PREF_VOICE_MD5).isEmpty()) {
                    AppSharedPreferences.set(MainApplication.PREF_VOICE_MD5, MainApplication.PREF_VOICE_MD5_RAW_VALUE);
                }
                AppSharedPreferences.set(MainApplication.PREF_VOICE_MD5_RAW, MainApplication.PREF_VOICE_MD5_RAW_VALUE);
                AppSharedPreferences.set(MainApplication.PREF_VOICE_VERSION, "1.0.0");

            } catch (Exception e) {
                e.printStackTrace();
            }

        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        // A null intent carries no clips, so only the superclass result is returned.
        if (intent == null) {
            return super.onStartCommand(intent, Service.START_FLAG_REDELIVERY | flags, startId);
        }
        String msg = intent.getStringExtra("msg");
        String code = intent.getStringExtra("code");
        String voiceList = intent.getStringExtra("voicelist");
        int voiceType = intent.getIntExtra("voicetype", -1);
        if (voiceList != null) {
            OrderNotify.getInstance().orderNotify(this);
            try {
                JSONArray array = new JSONArray(voiceList);
                // An empty array is reported with the intent's order number but still falls
                // through; the loop below then adds nothing.
                if (array.length() <= 0) {
                    Worker.instance().reportVoiceStatus(this, msg, code, intent.getStringExtra("orderno"), 2, 1);
                }
                // A non-empty queue means clips are still playing, since nextVoice clears it only
                // when it drains. The completion listener then picks up the new names instead of
                // playback being started a second time.
                boolean idle = mVoiceList.size() == 0;
                for (int i = 0; i < array.length(); ++i) {
                    if (intent.getStringExtra("orderno") != null) {
                        mServiceMaps.put(mVoiceList.size(), intent.getStringExtra("orderno"));
                    } else {
                        // Removing this keeps an order number left at this position by an earlier
                        // batch from being reported for a clip that has none.
                        mServiceMaps.remove(mVoiceList.size());
                    }
                    mCodeMaps.put(mVoiceList.size(), code);
                    mMsgMaps.put(mVoiceList.size(), msg);
                    mVoiceList.add(array.getString(i));
                }
                // voicetype 0 replaces any earlier looping list and restarts the poller with a
                // fresh count.
                if (voiceType == 0) {
                    clearMultiVoice();
                    orderno = intent.getStringExtra("orderno");
                    for (int i = 0; i < array.length(); ++i) {
                        mVoiceListNewOrder.add(array.getString(i));
                    }
                    mHandler.postDelayed(mClearNewVoiceRunnable, 10 * 1000);
                }
                Timber.d("onStartCommand, voiceList:  " + mVoiceList);
                // When busy, or when nothing was queued, start() only resumes the current player.
                // An idle queue that has just gained clips is started through nextVoice.
                if (!idle || mVoiceList.isEmpty()) {
                    mMediaPlayer.start();
                } else {
                    nextVoice();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Can come alone or with clips; it drops the looping list and stops the poller without
        // touching the regular queue.
        if (intent.getBooleanExtra("clearNewOrder", false)) {
            clearMultiVoice();
        }
        return super.onStartCommand(intent, Service.START_FLAG_REDELIVERY | flags, startId);
    }

    private void clearMultiVoice() {
        orderno = "";
        mVoiceListNewOrder.clear();
        mVoiceIndexNewOrder = -1;
        checkOrderCount = 0;
        mHandler.removeCallbacks(mClearNewVoiceRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending advances and polls are removed before the player is released, so none of them
        // runs against a released player.
        mHandler.removeCallbacksAndMessages(null);
        stopPlayMusic();
        mMediaPlayer.release();
        am.abandonAudioFocus(afChangeListener);
    }

    private void startPlayMusic() {
        if (mMediaPlayer != null) {
            Timber.d("启动后台播放音乐");
            mMediaPlayer.start();
        }
    }

    private void stopPlayMusic() {
        if (mMediaPlayer != null) {
            Timber.d("关闭后台播放音乐");
            mMediaPlayer.stop();
        }
    }
}
