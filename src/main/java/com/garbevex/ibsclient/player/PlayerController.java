/*
 * Provides a static front end over one SunPlayer that initPlayerContext installs, so the rest of
 * the app can drive playback, layout, tracks and volume without holding the player. Most calls
 * forward to that player and return a fixed default (false, 0, null or an empty Rect) while none
 * is installed. Player events reach mEventHandler, which copies each MSG_PLAY_EVENT_CHANGED
 * message to every Handler in mEventNotificationList; registration and broadcast both lock that
 * list. initPlayerContext must run first, because registering earlier is silently ignored. The
 * message codes here are also used by RetrieverThread for its frame requests and results.
 */
package com.garbevex.ibsclient.player;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PlayerController {
    /**
     * The one player every call forwards to; it stays null until initPlayerContext, which is what
     * the null checks guard against.
     */
    private static SunPlayer mSunPlayer;
    private static Handler mEventHandler;
    /**
     * Listeners for player events; this list is also the lock shared by registration, removal,
     * clearing and broadcast.
     */
    private static ArrayList<Handler> mEventNotificationList;
    private static String TAG = "sl-PlayerController";
    /**
     * Event codes that playEventToStr turns into names; any value outside 1 to 9 becomes
     * "UNKNOWN".
     */
    public  static final int
        PLAY_EVENT_PLAYING = 1,
        PLAY_EVENT_REACHED_END=2,
        PLAY_EVENT_REACHED_BEGIN=3,
        PLAY_EVENT_URL_ERROR=4,
        PLAY_EVENT_NET_BROKEN=5,
        PLAY_EVENT_PLAYER_ERROR=6,
        PLAY_EVENT_MEDIA_READY=7,
        PLAY_EVENT_BUFFERING_START=8,
        PLAY_EVENT_BUFFERING_END=9;
    public static final int
        PLAY_STATE_READY=1,
        PLAY_STATE_PLAYING=2,
        PLAY_STATE_PAUSED=3,
        PLAY_STATE_STOPPED=4;
    /**
     * Message what codes: the controller's handler forwards only MSG_PLAY_EVENT_CHANGED, while
     * RetrieverThread sends MSG_NEW_RETRIEVING_ACTION to itself as a request and
     * MSG_NEW_RETRIEVING_DONE to its owner as a result.
     */
    public static final int MSG_PLAY_EVENT_CHANGED = 100;
    public static final int MSG_NEW_RETRIEVING_ACTION = 101;
    public static final int MSG_NEW_RETRIEVING_DONE = 102;
    public static final int MSG_RETRIEVE_DURATION_DONE = 103;
    public static final int PLAY_MODE_NORMAL=1,
        PLAY_MODE_FAST_FORWARD=2,
        PLAY_MODE_FAST_REWIND=3,
        PLAY_MODE_STATIC_IMAGE=4;

    /**
     * The handler uses the no-argument Handler constructor, so it binds to the Looper of the
     * calling thread and must be created on a thread that has one. Calling this again creates a
     * new listener list, which drops every handler registered before.
     */
    public static void initPlayerContext(SunPlayer player)
    {
        mSunPlayer = player;

        mEventHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                // Holding the lock keeps registration calls from other threads from changing the
                // list while the loop walks it.
                synchronized (mEventNotificationList)
                {
                    Timber.d("msg.what=" + msg.what);
                    switch(msg.what)
                    {
                        case MSG_PLAY_EVENT_CHANGED:
                            for (int i = 0; i < mEventNotificationList.size(); ++i)
                            {
                                // Each listener needs its own Message because one Message instance
                                // can sit in only one queue. copyFrom carries over what, arg1,
                                // arg2 and the data bundle from the player's message.
                                Message clientMsg = new Message();
                                clientMsg.copyFrom(msg);
                                clientMsg.obj = mEventNotificationList ;
                                mEventNotificationList.get(i).sendMessage(clientMsg);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        mSunPlayer.setEventHandler(mEventHandler);
        mEventNotificationList = new ArrayList<>(3);
    }

    public static void setMediaUnprepared()
    {
        if (mSunPlayer == null) return;
        mSunPlayer.setMediaUnprepared();
    }

    /**
     * Keeps the player's current rectangle and starts playback straight away.
     */
    public static boolean setMediaUrl(String url)
    {
        return setMediaUrl(url, true);
    }

    public static boolean setMediaUrl(String url, boolean bplay)
    {
        if (mSunPlayer == null) return false;
        Rect r = mSunPlayer.getRect();
        // The player's Rect holds left, top, width and height; they reach SunPlayer.setMediaUrl as
        // top, left, width, height, so the video stays where it is.
        return setMediaUrl(url, r.top, r.left,
                r.right, r.bottom, bplay);
    }

    /**
     * Unlike the six-argument form, this one always asks the player to start playing.
     */
    public static boolean setMediaUrl(String url, int top, int left, int width, int height)
    {
        if (mSunPlayer == null) return false;
        return mSunPlayer.setMediaUrl(url, top, left, width, height, true);
    }

    public static boolean setMediaUrl(String url, int top, int left, int width, int height, boolean play)
    {
        if (mSunPlayer == null) return false;
        return mSunPlayer.setMediaUrl(url, top, left, width, height, play);
    }

    public static String getMediaUrl()
    {
        if (mSunPlayer == null) return null;
        return mSunPlayer.getMediaUrl();
    }

    public static boolean isPlaying()
    {
        if (mSunPlayer == null) return false;
        return mSunPlayer.isPlaying();
    }

    public static Rect getRect()
    {
        // An empty Rect lets callers read its fields with no null check before a player exists.
        if (mSunPlayer == null) return new Rect(0,0,0,0);
        return mSunPlayer.getRect();
    }

    public static boolean setImageUrl(String url, int top, int left, int width, int height)
    {
        if (mSunPlayer == null) return false;
        return mSunPlayer.setImageUrl(url, top, left, width, height);
    }

    /**
     * Only the size is clamped to the screen, in pixels; top and left pass through unchanged. For
     * example, width 2000 on a screen 1920 pixels wide becomes 1920.
     */
    public static void setPlayerPos(int top, int left, int width, int height)
    {
        if (mSunPlayer == null) return;
        DisplayMetrics displayMetrics = mSunPlayer.getResources().getDisplayMetrics();
        if (width > displayMetrics.widthPixels)
            width = displayMetrics.widthPixels;
        if (height > displayMetrics.heightPixels)
            height = displayMetrics.heightPixels;

        mSunPlayer.setPlayerLayout(top, left, width, height);
    }

    public static void setVideoDisplayFullScreen()
    {
        Timber.d("setVideoDisplayFullScreen");
        if (mSunPlayer == null) return;
        DisplayMetrics displayMetrics = mSunPlayer.getResources().getDisplayMetrics();
        mSunPlayer.setPlayerLayout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    public static void setMeasureSpecEXACTLY(int flg)
    {
        if (mSunPlayer == null) return;
        mSunPlayer.setMeasureSpecEXACTLY(flg);
    }

    /**
     * Returns false when no player is installed; otherwise the player's own result.
     */
    public static boolean play(int playmode, int playspeed)
    {
        if (mSunPlayer == null) return false;
        return mSunPlayer.play(playmode, playspeed);
    }

    public static boolean play()
    {
        return play(PLAY_MODE_NORMAL, 1);
    }

    public static boolean pause()
    {
        if (mSunPlayer == null) return false;
        return mSunPlayer.pause();
    }

    public static void stop()
    {
        if (mSunPlayer == null) return;
        mSunPlayer.stop();
    }

    public static boolean seekTo(int msec)
    {
        if (mSunPlayer == null) return false;
        return mSunPlayer.seekTo(msec);
    }

    public static boolean surfaceIsValid()
    {
        if (mSunPlayer == null) return false;
        return mSunPlayer.surfaceIsValid();
    }

    public static void setBlackViewVisable(boolean visable)
    {
        if (mSunPlayer == null) return;
        mSunPlayer.setBlackViewVisable(visable);
    }

    public static void setSeekable(boolean flag){
        mSunPlayer.setSeekable(flag);
    }

    public static boolean getSeekable(){
        return  mSunPlayer.getSeekable();
    }

    /**
     * Sets the system stream, not the music stream, with flags 0 so no volume UI appears; valid
     * levels run from 0 to getMaxVolume().
     */
    public static void setVolume(int volume){
        final AudioManager audioManager = (AudioManager) mSunPlayer.getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, volume, 0);
    }

    public static void setMute(boolean flag){
        final AudioManager audioManager = (AudioManager) mSunPlayer.getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, flag);
    }

    public static int getMaxVolume(){
        final AudioManager audioManager = (AudioManager) mSunPlayer.getContext().getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
    }

    public static int getCurrVolume(){
        final AudioManager audioManager = (AudioManager) mSunPlayer.getContext().getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
    }

    public static int getMediaDuration()
    {
        if (mSunPlayer == null) return 0;
        return mSunPlayer.getMediaDuration();
    }

    public static int getCurrPos()
    {
        if (mSunPlayer == null) return 0;
        return mSunPlayer.getCurrPos();
    }

    public static int getCurrPosition()
    {
        if (mSunPlayer == null) return 0;
        return mSunPlayer.getCurrPosition();
    }

    /**
     * Returns 0 when there is no player, a value outside the PLAY_STATE range 1 to 4, so callers
     * can tell that case apart.
     */
    public static int getCurrPlayState()
    {
        if (mSunPlayer == null) return 0;
        return mSunPlayer.getPlayerState();
    }

    /**
     * Returns 0 when there is no player, outside the PLAY_MODE range 1 to 4.
     */
    public static int getCurrPlayMode()
    {
        if (mSunPlayer == null) return 0;
        return mSunPlayer.getPlayerMode();
    }

    public static int getCurrPlaySpeed()
    {
        if (mSunPlayer == null) return 0;
        return mSunPlayer.getPlaySpeed();
    }

    /**
     * Does nothing before initPlayerContext. The same handler may be added twice and then gets
     * every event twice, while one unregister call removes only one copy.
     */
    public static void registerEventChangeHandler(Handler hHandler)
    {
        if (mEventNotificationList == null) return;
        synchronized (mEventNotificationList)
        {
            Log.e(TAG, "registerEventChangeHandler!");
            mEventNotificationList.add(hHandler);
        }
    }

    public static void unregisterEventChangeHandler(Handler hHandler)
    {
        if (mEventNotificationList == null) return;
        synchronized (mEventNotificationList)
        {
            Log.e(TAG, "unregisterEventChangeHandler!");
            mEventNotificationList.remove(hHandler);
        }
    }

    public static void clearEventChangeHandler()
    {
        if (mEventNotificationList == null) return;
        synchronized (mEventNotificationList)
        {
            Log.e(TAG, "unregisterEventChangeHandler!");
            mEventNotificationList.clear();
        }
    }

    /**
     * Report listeners go straight to the player, not to mEventNotificationList.
     */
    public static void registerEventReport(SunPlayerStatus reportpoint)
    {
        mSunPlayer.AttachEventReport(reportpoint);
    }

    public static void unregisterEventReport(SunPlayerStatus reportpoint)
    {
        mSunPlayer.UnAttachEventReport(reportpoint);
    }

    public static int getAudioSessionId()
    {
        return mSunPlayer.getAudioSessionId();
    }

    /**
     * Collects the positions, within the player's track array, of the audio tracks, so they can be
     * passed to selectTrack or setAudioTrack. For types video, audio, audio the result is [1, 2].
     * Returns null with no player, but an empty list when there is no track info or the API level
     * is below Jelly Bean.
     */
    public static List<Integer> getAudioTracks()
    {
        if (mSunPlayer == null) return null;

        List<Integer> audiotracks = new ArrayList<>();
        MediaPlayer.TrackInfo[] tracks = mSunPlayer.getTrackInfo();
        if (tracks == null) return audiotracks;
        for (int i = 0; i < tracks.length; ++i)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO){
                    audiotracks.add(i);
                }
            }
        }

        return audiotracks;
    }

    /**
     * Builds a comma-separated list of track types, such as "video,audio,audio"; any other type
     * counts as "unknow", so each comma stands between two entries.
     */
    public static String getTrackInfo(){
        // Returns null with no player, but "" when the player has no track info.
        if (mSunPlayer == null) return null;

        MediaPlayer.TrackInfo[] tracks = mSunPlayer.getTrackInfo();
        if (tracks == null) return "";

        String trackinfo = "";
        for (int i = 0; i < tracks.length; ++i) {
            // Below Jelly Bean nothing is appended, so the result stays "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                int tracktype = tracks[i].getTrackType();
                switch(tracktype){
                    case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO:{
                        trackinfo += "audio"; break;
                    }case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO:{
                        trackinfo += "video"; break;
                    }case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:{
                        trackinfo += "timedtext"; break;
                    }case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN: default:{
                        trackinfo += "unknow"; break;
                    }
                }

            }
            // A comma follows each entry except the last. For two tracks, video then audio: i=0
            // gives "video,", i=1 gives "video,audio" with no comma.
            if (!trackinfo.isEmpty() && i < tracks.length - 1)
            {
                trackinfo += ",";
            }
        }

        return trackinfo;

    }
    public static void selectTrack(int index)
    {
        if (mSunPlayer == null) return;
        mSunPlayer.selectTrack(index);
    }

    /**
     * Same call as selectTrack; the index comes from getAudioTracks.
     */
    public static void setAudioTrack(int index)
    {
        if (mSunPlayer == null) return;
        mSunPlayer.selectTrack(index);
    }

    public static void clearSurface(){
        if(mSunPlayer != null)
            mSunPlayer.clearSurface();
    }

    /**
     * Asks the player to set itself up again without replacing mSunPlayer.
     */
    public static void reInit(){
        if(mSunPlayer != null)
            mSunPlayer.initPlayer();
    }

    /**
     * Releases the player's surface view but keeps mSunPlayer and the listener list.
     */
    public static void release()
    {
        if(mSunPlayer != null)
            mSunPlayer.releaseSurfaceView();
    }

    public static String playEventToStr(int event)
    {
        String eventstr = "";

        switch(event)
        {
            case PLAY_EVENT_PLAYING:
                eventstr = "PLAYING";
                break;
            case PLAY_EVENT_REACHED_END:
                eventstr = "REACHED_END";
                break;
            case PLAY_EVENT_REACHED_BEGIN:
                eventstr = "REACHED_BEGIN";
                break;
            case PLAY_EVENT_URL_ERROR:
                eventstr = "URL_ERROR";
                break;
            case PLAY_EVENT_NET_BROKEN:
                eventstr = "NET_BROKEN";
                break;
            case PLAY_EVENT_PLAYER_ERROR:
                eventstr = "PLAYER_ERROR";
                break;
            case PLAY_EVENT_MEDIA_READY:
                eventstr = "MEDIA_READY";
                break;
            case PLAY_EVENT_BUFFERING_START:
                eventstr = "BUFFERING_START";
                break;
            case PLAY_EVENT_BUFFERING_END:
                eventstr = "BUFFERING_END";
                break;
            default:
                eventstr = "UNKNOWN";
        }
        return eventstr;
    }
}
