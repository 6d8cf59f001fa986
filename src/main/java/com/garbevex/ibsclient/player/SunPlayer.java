/*
 * Wraps one Android media player in a FrameLayout that stacks a video SurfaceView, an ImageView
 * for trick-play frames or static images, and a black cover view. Callers must run initPlayer,
 * then setEventHandler, then setMediaUrl and play or pause, stop or seekTo; each call checks and
 * updates the shared mPlayerState and mPlayerMode fields. Player callbacks drive the rest:
 * preparation starts any deferred play, completion and errors replay or end by the play count, and
 * info codes decide when a PLAYING event goes out. Events go to the attached SunPlayerStatus and,
 * as MSG_PLAY_EVENT_CHANGED messages, to both the outside event handler and the internal frame
 * handler. In fast forward and rewind a Timer steps a position every 250 ms, a RetrieverThread
 * fetches frames into a shared queue, and the frame handler shows them.
 */
package com.garbevex.ibsclient.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Timer;
import java.util.TimerTask;

public class SunPlayer extends FrameLayout
                       implements SurfaceHolder.Callback,
                       MediaPlayerBase.OnPreparedListener,
                       MediaPlayerBase.OnSeekCompleteListener,
                       MediaPlayerBase.OnCompletionListener,
                       MediaPlayerBase.OnInfoListener,
                       MediaPlayerBase.OnErrorListener,
                       MediaPlayerBase.OnVideoSizeChangedListener {
    private static final String TAG = "sl-SunPlayer";

    /**
     * Trick-play tick period and the unit of each position step; one tick moves mStepSpeed * 250
     * ms, so speed 4 covers 1000 ms of media per 250 ms tick, four times real time.
     */
    private final int mStepUnitMs = 250; // 250 milli-seconds

    /**
     * Context from the constructor, used to build the child views and as the data-source context
     * in initNewPlayer.
     */
    private Context mGlobalCtx = null;
    /**
     * Null until initNewPlayer creates it; set back to null when setting the data source fails or
     * by releaseMainPlayer.
     */
    private MediaPlayerBase mMainPlayer = null;
    private SurfaceView mSurfaceView = null;
    /**
     * Second reference to the surface built in initPlayer, so resetMainPlayer can put mSurfaceView
     * back after releaseSurfaceView has cleared it.
     */
    private SurfaceView mAndroidSurfaceView = null;
    /**
     * Holds trick-play frames in fast modes and the loaded picture in static-image mode; added
     * after the surface, so it draws above the video.
     */
    private ImageView mFrameView = null;
    /**
     * Added last, so it covers everything when visible; resetMainPlayer shows it and playback
     * start or a video size change hides it.
     */
    private ImageView mBlackView = null;
    /**
     * Outside handler set by setEventHandler; it runs the error, progress and replay runnables, so
     * it must be set before setMediaUrl.
     */
    private Handler mEventHandler = null;
    /**
     * Non-null only while a trick-play timer is running; every path that leaves trick play
     * cancels, purges and nulls it.
     */
    private Timer mRetrieverTimer = null;

    /**
     * Set when play is asked for before preparation ends; onPrepared then seeks, starts and
     * reports PLAYING.
     */
    private boolean mPlayAsyncIsCalled = false;
    /**
     * Guards calls that need a prepared player; getMediaDuration and getCurrPosition return 0
     * while it is false.
     */
    private boolean mMediaIsPrepared = false;
    // one of PlayerController's PLAY_STATE_ values
    private int mPlayerState;
    // one of PlayerController's PLAY_MODE_ values
    private int mPlayerMode;
    private boolean mCache = true;
    /**
     * Seek target stored while it can't be applied; onPrepared uses it only after a deferred play,
     * and 0 means no pending seek.
     */
    private int mSeekFromStartToPosMs = 0;
    /**
     * Set by onSeekComplete so the next BUFFERING_END info calls start again and sends a PLAYING
     * event.
     */
    private boolean mSeekPlayAsyncIsCalled = false;
    /**
     * Plays left for the current URL; negative means loop without end, 1 is the default, and
     * onCompletion takes one off each time.
     */
    private int mPlayCount = -1;
    private Uri mMediaUri = null;
    /**
     * URL that last failed; initNewPlayer refuses to open the same URL again within 1000 ms of
     * mMediaUriErrorTime.
     */
    private Uri mMediaUriError = null;
    /**
     * Wall-clock time set by each successful setMediaUrl and compared in initNewPlayer's 1000 ms
     * guard.
     */
    private long mMediaUriErrorTime = 0;
    /**
     * URL handed to the retriever for trick-play frames; setMediaUrl makes it equal to mMediaUri.
     */
    private Uri mFastFwdBkwdUrl = null;
    private int mMediaDuration = 0; // in milli-seconds
    /**
     * Cached position written by pause, trick frames, paused seeks and seek completion; getCurrPos
     * returns it without asking the player.
     */
    private int mCurrPosMs = 0; // in milli-seconds
    /**
     * Stores left, top, width and height in the Rect's left, top, right and bottom slots, not the
     * right and bottom edges.
     */
    private Rect mSurfaceViewRect = new Rect(0,0,0,0);

    /**
     * Shared with the RetrieverThread, which fills it; every access here locks on the queue
     * itself.
     */
    private ArrayDeque<Bitmap> mFrameQue;
    /**
     * 1 in normal play, 2 to 32 in fast forward or rewind; the trick timer reads it on each tick,
     * so speed changes take effect on the next step.
     */
    private int mStepSpeed = 1;
    private RetrieverThread mRetrieverThread;
    private Handler mFrameHandler;

    /**
     * Only one listener at a time; status and event reports are dropped while it is null.
     */
    private SunPlayerStatus mSunPlayerStatus = null;

    private boolean mSeekable = true;

    /**
     * Resize rule for onVideoSizeChanged: 1 keeps the layout, 3 resizes unless the video is
     * clearly taller than wide, 4 unless it is clearly wider than tall, others always resize; stop
     * sets it back to 1.
     */
    private int mMeasureSpecEXACTLY=1;
    /**
     * Last info code passed to onInfo; a BUFFERING_END right after code 710 does not queue the
     * PLAYING runnable.
     */
    private int mPlayerInfowhat=-1;
    // 0:end 1:inicio
    private int mPlayerInfowhat_buffing = 0;


    /**
     * Only stores the context; the child views, handler and retriever thread are built by
     * initPlayer, which must run before any other call.
     */
    public SunPlayer(Context ctx) {
        super(ctx);
        mGlobalCtx = ctx;
    }

    /**
     * Needs mSurfaceView, so it works only between initPlayer and releaseSurfaceView or
     * releaseMainPlayer.
     */
    public boolean surfaceIsValid(){
        return mSurfaceView.getHolder().getSurface().isValid();
    }

    public SurfaceView surfaceView(){
        return mSurfaceView;
    }

    // java script
    public void AttachEventReport(SunPlayerStatus sunPlayerStatus) {
        // The first listener attached wins; later calls are ignored until UnAttachEventReport
        // clears it.
        if (mSunPlayerStatus == null) {
            mSunPlayerStatus = sunPlayerStatus;
        }
    }

    public void UnAttachEventReport(SunPlayerStatus sunPlayerStatus) {
        // Clears the listener whatever argument is passed.
        if (mSunPlayerStatus != null) {
            mSunPlayerStatus = null;
        }
    }

    private void ReportStatusToJS() {
        if (mSunPlayerStatus != null) {
            // Sends the current state value, not an event code.
            mSunPlayerStatus.ReportStatus(mPlayerState);
        }
    }

    private void ReportEventToJS(int event) {
        if (mSunPlayerStatus != null) {
            mSunPlayerStatus.ReportEvent(event);
        }
    }

    // public java interfaces
    public void initPlayer() {
        // Removes views from any earlier init so calling it again rebuilds a fresh stack.
        removeAllViews();

        // Starts in READY and tells the listener at once.
        mPlayerState = PlayerController.PLAY_STATE_READY;
        ReportStatusToJS();

        mPlayerMode = PlayerController.PLAY_MODE_NORMAL;

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                                           LayoutParams.MATCH_PARENT);
        // The player itself fills its parent; child layouts are moved later by setPlayerLayout.
        this.setLayoutParams(lp);

        mSurfaceView = new SurfaceView(mGlobalCtx);
        mSurfaceView.setLayoutParams(lp);
        mSurfaceView.setFocusable(false);
        mSurfaceView.setFocusableInTouchMode(false);
        mSurfaceView.getHolder().addCallback(this);
        // Transparent surface format so views behind the player show where no video is drawn.
        mSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        // Index 0 puts the surface at the bottom, under the frame view and the black cover added
        // next.
        addView(mSurfaceView, 0);

        // Kept so resetMainPlayer can restore the surface reference.
        mAndroidSurfaceView = mSurfaceView;

        mFrameView = new ImageView(mGlobalCtx);
        mFrameView.setScaleType(ImageView.ScaleType.FIT_XY);
        mFrameView.setLayoutParams(lp);
        // Hidden until trick frames or a static image arrive.
        mFrameView.setVisibility(ImageView.INVISIBLE);
        addView(mFrameView);

        mBlackView = new ImageView(mGlobalCtx);
        mBlackView.setBackgroundColor(Color.BLACK);
        mBlackView.setLayoutParams(lp);
        mBlackView.setVisibility(ImageView.INVISIBLE);
        addView(mBlackView);

        // Starts with room for five frames; an ArrayDeque grows past that if the retriever gets
        // ahead.
        mFrameQue = new ArrayDeque(5);
        // Handler runs on the thread that calls initPlayer; MSG_NEW_RETRIEVING_DONE shows the next
        // retrieved trick frame with its position, MSG_PLAY_EVENT_CHANGED carries player events.
        mFrameHandler = new Handler() {
            // Frame messages carry the frame's media position in arg1.
            public void handleMessage(Message m) {
                if (m.what == PlayerController.MSG_NEW_RETRIEVING_DONE) {
                    // The position is updated even when no frame is queued, so pause and return to
                    // normal play resume from the last step.
                    mCurrPosMs = m.arg1;
                    Bitmap bitmap;
                    // The retriever thread adds frames on its own thread, so polling locks the
                    // queue.
                    synchronized (mFrameQue) {
                        bitmap = mFrameQue.pollFirst();
                    }
                    // Frames that arrive after leaving PLAYING are taken from the queue but not
                    // drawn.
                    if (bitmap != null
                        && mPlayerState == PlayerController.PLAY_STATE_PLAYING) {
                        mFrameView.setImageBitmap(bitmap);
                        if (mFrameView.getVisibility() != ImageView.VISIBLE) {
                            mFrameView.setVisibility(ImageView.VISIBLE);
                        }
                        mFrameView.invalidate();
                    }
                } else if (m.what == PlayerController.MSG_RETRIEVE_DURATION_DONE) {
                    // Only logs the duration that onPrepared already stored.
                    Log.e(SunPlayer.TAG, "We got media " +
                          "duration " + mMediaDuration);
                } else if (m.what == PlayerController.MSG_PLAY_EVENT_CHANGED) {
                    if (m.arg1 == PlayerController.PLAY_EVENT_PLAYING) {
                        Log.e(SunPlayer.TAG, "We got playing event.");
                        // The first PLAYING event after trick play hides the frame view and drops
                        // leftover frames so the video surface shows again.
                        if (mFrameView.getVisibility() != ImageView.INVISIBLE) {
                            mFrameView.setVisibility(ImageView.INVISIBLE);
                            mFrameView.invalidate();
                            synchronized (mFrameQue) {
                                mFrameQue.clear();
                            }
                        }
                    } else if (m.arg1 == PlayerController.PLAY_EVENT_REACHED_END) {
                        // Reaching the end resets the player to READY and shows the black cover.
                        resetMainPlayer();
                    }
                }
            }
        };
        // Drops anything queued on the new handler before the retriever starts posting to it.
        mFrameHandler.removeCallbacksAndMessages(null);
        // The retriever gets the handler to post results to and the queue to fill.
        mRetrieverThread = new RetrieverThread(mFrameHandler, mFrameQue);
        mRetrieverThread.start();
    }

    /**
     * Hides the surface and clears the working reference; mAndroidSurfaceView still holds it for
     * resetMainPlayer.
     */
    public void releaseSurfaceView(){
        mSurfaceView.setVisibility(GONE);
        mSurfaceView = null;
    }

    /**
     * Stops trick play, drops queued frames, releases the player and ends the retriever's looper;
     * initPlayer must run again before the player can be used.
     */
    public void destroyPlayer() {
        if (mRetrieverTimer != null) {
            mRetrieverTimer.cancel();
            mRetrieverTimer.purge();
            mRetrieverTimer = null;
            mRetrieverThread.clearHandlerQueue();
            mFrameHandler.removeMessages(PlayerController.MSG_NEW_RETRIEVING_DONE);
        }
        releaseMainPlayer();
        mRetrieverThread.stopLooper();
    }

    public boolean setMediaUrl(String url, int top, int left,
                               int width, int height,
                               boolean cache) {
        // Cancels an error runnable still pending from the last URL so it can't reset the new
        // player.
        mEventHandler.removeCallbacks(mErrorRunnable);
        // A new url is accepted only from READY or STOPPED; playing or paused players must
        // be stopped first.
        if (mPlayerState != PlayerController.PLAY_STATE_READY
            && mPlayerState != PlayerController.PLAY_STATE_STOPPED) {
            Log.e(SunPlayer.TAG, "Player is in " + playStateToStr()
                  + ", can not set media url.");
            return false;
        }
        if(url == null){
            Log.v(TAG, "null url!");
            return false;
        }
        mCache = cache;

        String repeatsValue = null;

        // One play unless the URL asks for a loop or a repeat count.
        mPlayCount = 1;
        if (url.contains("?loop")){
            mPlayCount = -1;
            url = url.replace("?loop&", "?").replace("?loop", "");
        } else if (url.contains("&loop")){
            mPlayCount = -1;
            url = url.replace("&loop", "");
        } else {
            Uri temp = Uri.parse(url);
            if(temp == null){
                Log.v(TAG, "null tempUri!! url=" + url);
                return false;
            }
            repeatsValue = temp.getQueryParameter("repeats");
            if(repeatsValue!=null){
                try{
                    // A count of 0 or below never reaches 0 in onCompletion, so playback repeats
                    // without end; a negative count also turns on the stall check.
                    mPlayCount = Integer.parseInt(repeatsValue);
                }catch (NumberFormatException e){
                    mPlayCount = 1;
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                // The three replacements cover the parameter after another one, as the first of
                // several, and as the only one.
                url = url.replace("&repeats="+repeatsValue, "");
                url = url.replace("?repeats="+repeatsValue+"&", "?");
                url = url.replace("?repeats="+repeatsValue, "");
            }
        }
        url = filterLocalVideo(url);
        Log.e(TAG, "setMediaUrlPrev new url= "+url+" mPlayCount="+mPlayCount);
        Uri tempUri = Uri.parse(url);
        if(tempUri == null){
            Log.v(TAG, "null mediaUri!! url=" + url);
            return false;
        }
        // A URL without a scheme, such as a local path, is used as it stands.
        if (tempUri.getScheme() == null
            || tempUri.getScheme().equals("")) {
            mMediaUri = tempUri;
        } else if(tempUri.getScheme().toLowerCase().equals("rtsp")){
            String mediaUrl = "http://" + tempUri.getHost() + tempUri.getPath();
            String query = tempUri.getQuery();
            if(query != null){
                mediaUrl += "?";
                mediaUrl += tempUri.getQuery();
            }
            Log.e(SunPlayer.TAG, "new Url is " + mediaUrl);
            mMediaUri = Uri.parse(mediaUrl);
            if(mMediaUri == null){
                return false;
            }
        } else if(tempUri.getScheme().toLowerCase().equals("http")){
            mMediaUri = tempUri;
        } else {
            Log.e(SunPlayer.TAG, "Unsupported scheme " + tempUri.getScheme());
            return false;
        }

        // Trick-play frames come from the same URL as the video.
        mFastFwdBkwdUrl = mMediaUri;
        // Prepares asynchronously; on failure the state fields set below are left as they were.
        if(false == initNewPlayer(mMediaUri, false, top, left, width, height)){
            return false;
        }

        // Hides a static image or trick frame left from the previous media.
        if (mFrameView.getVisibility() != ImageView.INVISIBLE) {
            mFrameView.setVisibility(ImageView.INVISIBLE);
        }
        // Time stamp used by initNewPlayer's 1000 ms guard on the failed URL.
        mMediaUriErrorTime = System.currentTimeMillis();
        // The state is set to READY here without a report to the listener.
        mPlayerState = PlayerController.PLAY_STATE_READY;
        mPlayerMode = PlayerController.PLAY_MODE_NORMAL;
        mStepSpeed = 1;
        return true;
    }

    public String getMediaUrl() {
        // Null before any URL is set and after releaseMainPlayer.
        if (mMediaUri == null) {
            return null;
        }
        return mMediaUri.toString();
    }

    /**
     * Shows an image instead of video, in PLAY_MODE_STATIC_IMAGE; only setFrameLayout applies to it later.
     */
    public boolean setImageUrl(String url, int top, int left,
                               int width, int height) {
        // Same rule as setMediaUrl: only READY or STOPPED may load a new image.
        if ((mPlayerState != PlayerController.PLAY_STATE_READY)
            && (mPlayerState != PlayerController.PLAY_STATE_STOPPED)) {
            Log.e(SunPlayer.TAG, "Player is in " + playStateToStr()
                  + ", can not set image url.");
            return false;
        }

        // Picasso fetches the image asynchronously and sets it on the frame view when it arrives.
        Picasso.get().load(url).into(mFrameView);
        if (mFrameView.getVisibility() != ImageView.VISIBLE) {
            mFrameView.setVisibility(ImageView.VISIBLE);
        }
        mPlayerState = PlayerController.PLAY_STATE_READY;
        ReportStatusToJS();
        // Static-image mode makes setPlayerLayout move only the frame view.
        mPlayerMode = PlayerController.PLAY_MODE_STATIC_IMAGE;
        mStepSpeed = 1;
        setFrameLayout(top, left, width, height);

        return true;
    }

    /**
     * Affects only the seek stored for a deferred play in onPrepared; stop sets it back to true.
     */
    public void setSeekable(boolean seekable) {
        mSeekable = seekable;
    }
    public boolean getSeekable() {
        return mSeekable;
    }

    public void setMeasureSpecEXACTLY(int type) {
        Log.v(SunPlayer.TAG, "setMeasureSpecEXACTLY, type:"+type);
        mMeasureSpecEXACTLY = type;
    }

    /**
     * Static-image mode moves only the frame view; other modes move the video surface and the
     * frame view to the same box.
     */
    public void setPlayerLayout(int top, int left, int width, int height) {
        Log.e(TAG, "setPlayerLayout is called. mPlayerMode=" + mPlayerMode
              + " top=" + top + " left=" + left +
              " width=" + width + " height=" + height);
        if (mPlayerMode == PlayerController.PLAY_MODE_STATIC_IMAGE) {
            setFrameLayout(top, left, width, height);
        } else {
            setVideoLayout(top, left, width, height);
            setFrameLayout(top, left, width, height);
        }
    }

    public void setEventHandler(Handler handler) {
        mEventHandler = handler;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public int getPlayerMode() {
        return mPlayerMode;
    }

    public int getPlaySpeed() {
        return mStepSpeed;
    }

    public int getMediaDuration() {
        // Returns 0 until onPrepared or a sync prepare has run.
        if (mMediaIsPrepared) {
            return mMediaDuration;
        }
        return 0;
    }

    public int getCurrPos() {
        // Cached position; getCurrPosition asks the player instead.
        return mCurrPosMs;
    }

    public int getCurrPosition() {
        // Asks the player directly, so it returns the live position in normal play.
        if (mMediaIsPrepared) {
            return mMainPlayer.getCurrentPosition();
        }
        Log.e(SunPlayer.TAG, "NOT prepared when getCurrPosition!!!");
        return 0;
    }

    public boolean isPlaying() {
        // False when no player exists, as after releaseMainPlayer or a failed data source.
        if(mMainPlayer == null) return false;
        return mMainPlayer.isPlaying();
    }

    public String playStateToStr(){
        // Any state outside the four known values gives "UNKNOWN".
        String str = "UNKNOWN";
        switch(mPlayerState) {
        case PlayerController.PLAY_STATE_READY:
            str = "READY";
            break;
        case PlayerController.PLAY_STATE_PLAYING:
            str = "PLAYING";
            break;
        case PlayerController.PLAY_STATE_PAUSED:
            str = "PAUSED";
            break;
        case PlayerController.PLAY_STATE_STOPPED:
            str = "STOPPED";
            break;
        default:
            break;
        };
        return str;
    }

    public MediaPlayer.TrackInfo []getTrackInfo() {
        // Null when no player exists.
        if (mMainPlayer != null){
            return mMainPlayer.getTrackInfo();
        }
        return null;
    }


    public void selectTrack(int nTrack) {
         try {
             MediaPlayer.TrackInfo [] tracks = getTrackInfo();
             // Indices at or above the track count are skipped; any exception from the player is
             // only printed.
             if (tracks != null && nTrack < tracks.length) {
                 mMainPlayer.selectTrack(nTrack);
             }
         } catch (Exception e) {
             e.printStackTrace();

         }

    }

    public boolean play(int mode, int speed) {
        Log.v(TAG, "play is called. mode=" + mode + " speed=" + speed);
        // Accepts any mode numerically between NORMAL and FAST_REWIND; an in-range value that
        // matches no case falls through and returns true.
        if ((mode < PlayerController.PLAY_MODE_NORMAL) || (mode > PlayerController.PLAY_MODE_FAST_REWIND)) {
            Log.e(SunPlayer.TAG, "Invalid mode " + mode);
            return false;
        }

        Log.v(TAG, "mPlayerState=" + mPlayerState +
              " mPlayerMode=" + mPlayerMode +
              " mMediaIsPrepared=" + mMediaIsPrepared);
        switch (mode) {
        case PlayerController.PLAY_MODE_NORMAL: // speed might be anything, but it is not used.
            // READY or PAUSED can start normal play; PLAYING only leaves trick play; STOPPED needs
            // a new URL first.
            if ((mPlayerState == PlayerController.PLAY_STATE_READY)
                || (mPlayerState == PlayerController.PLAY_STATE_PAUSED)) {
                if (mMediaIsPrepared){
                    if (mPlayerState == PlayerController.PLAY_STATE_PAUSED){
                        // Resuming within one second of the end starts again from the beginning;
                        // with a duration of 0 this check is skipped.
                        if( mMediaDuration > 0 && (mCurrPosMs + 1000) > mMediaDuration){
                            mMainPlayer.seekTo(0);
                        }
                    }
                    mMainPlayer.start();
                    mPlayerState = PlayerController.PLAY_STATE_PLAYING;
                    ReportStatusToJS();
                    mPlayerMode = PlayerController.PLAY_MODE_NORMAL;
                    mStepSpeed = 1;
                    // Hides the black cover that resetMainPlayer may have shown.
                    setBlackViewVisable(false);
                    // PLAYING goes out 300 ms later on timer threads, and on the frame handler it
                    // hides trick frames.
                    sendEventNotificationDelayed(PlayerController.PLAY_EVENT_PLAYING, 300);
                } else {
                    // Not prepared yet: PLAYING is only recorded here, and onPrepared starts the
                    // player and reports the state.
                    Log.e(SunPlayer.TAG, "media is NOT prepared, waiting...");
                    mPlayerState = PlayerController.PLAY_STATE_PLAYING;
                    mPlayerMode = PlayerController.PLAY_MODE_NORMAL;
                    mPlayAsyncIsCalled = true;
                }
            } else if (mPlayerState == PlayerController.PLAY_STATE_PLAYING) {
                // Already in normal play, so the call is a no-op that returns true.
                if (mPlayerMode == PlayerController.PLAY_MODE_NORMAL){
                    // ignored.
                } else {
                    // Leaving trick play stops the timer and drops queued frame messages so no
                    // late frame is drawn.
                    if (mRetrieverTimer != null) {
                        mRetrieverTimer.cancel();
                        mRetrieverTimer.purge();
                        mRetrieverTimer = null;
                        mRetrieverThread.clearHandlerQueue();
                        mFrameHandler.removeMessages(PlayerController.MSG_NEW_RETRIEVING_DONE);
                    }
                    // Continues the video from the last trick position shown.
                    mMainPlayer.seekTo(mCurrPosMs);
                    mMainPlayer.start();
                    mPlayerMode = PlayerController.PLAY_MODE_NORMAL;
                }
            } else if (mPlayerState == PlayerController.PLAY_STATE_STOPPED) {
                Log.e(SunPlayer.TAG, "Currently, player state is in " + playStateToStr() +
                      ", can not do play.");
                return false;
            } else {
                Log.e(SunPlayer.TAG, "Invalid player state " + mPlayerState);
                return false;
            }
            break;
        case PlayerController.PLAY_MODE_FAST_FORWARD:
            // Trick speeds run from 2 to 32 steps of 250 ms per tick.
            if ((speed < 2) || (speed > 32)) {
                Log.e(SunPlayer.TAG, "Invalid speed " + speed);
                return false;
            }

            // Fast forward needs media that was playing or paused; READY and STOPPED have no
            // position to start from.
            if ((mPlayerState == PlayerController.PLAY_STATE_READY)
                || (mPlayerState == PlayerController.PLAY_STATE_STOPPED)) {
                Log.e(SunPlayer.TAG, "Currently, player state is in " + playStateToStr() +
                      ", can not do forward.");
                return false;
            } else if (mPlayerState == PlayerController.PLAY_STATE_PAUSED) {
                // From PAUSED the trick run starts at the player's current position and the state
                // becomes PLAYING.
                mCurrPosMs = mMainPlayer.getCurrentPosition();
                mStepSpeed = speed;
                mPlayerState = PlayerController.PLAY_STATE_PLAYING;
                ReportStatusToJS();
                mPlayerMode = PlayerController.PLAY_MODE_FAST_FORWARD;
                doTrickPlay();
            } else if (mPlayerState == PlayerController.PLAY_STATE_PLAYING) {
                if (mPlayerMode == PlayerController.PLAY_MODE_NORMAL){
                    // The video is paused and trick frames replace it on the frame view.
                    mMainPlayer.pause();
                    mStepSpeed = speed;
                    mCurrPosMs = mMainPlayer.getCurrentPosition();
                    mPlayerMode = PlayerController.PLAY_MODE_FAST_FORWARD;
                    doTrickPlay();
                } else if (mPlayerMode == PlayerController.PLAY_MODE_FAST_FORWARD){
                    mStepSpeed = speed;
                } else if (mPlayerMode == PlayerController.PLAY_MODE_FAST_REWIND){
                    mStepSpeed = speed;
                    mPlayerMode = PlayerController.PLAY_MODE_FAST_FORWARD;
                }
            } else {
                Log.e(SunPlayer.TAG, "Invalid player state " + mPlayerState);
                return false;
            }
            break;
        case PlayerController.PLAY_MODE_FAST_REWIND:
            if ((speed < 2) || (speed > 32)) {
                Log.e(SunPlayer.TAG, "Invalid speed " + speed);
                return false;
            }
            if ((mPlayerState == PlayerController.PLAY_STATE_READY)
                || (mPlayerState == PlayerController.PLAY_STATE_STOPPED)) {
                Log.e(SunPlayer.TAG, "Currently, player state is in " + playStateToStr() +
                      ", can not do rewind.");
                return false;
            } else if (mPlayerState == PlayerController.PLAY_STATE_PAUSED) {
                mCurrPosMs = mMainPlayer.getCurrentPosition();
                mStepSpeed = speed;
                mPlayerState = PlayerController.PLAY_STATE_PLAYING;
                ReportStatusToJS();
                mPlayerMode = PlayerController.PLAY_MODE_FAST_REWIND;
                doTrickPlay();
            } else if (mPlayerState == PlayerController.PLAY_STATE_PLAYING) {
                if (mPlayerMode == PlayerController.PLAY_MODE_NORMAL){
                    mMainPlayer.pause();
                    mStepSpeed = speed;
                    mCurrPosMs = mMainPlayer.getCurrentPosition();
                    mPlayerMode = PlayerController.PLAY_MODE_FAST_REWIND;
                    doTrickPlay();
                } else if (mPlayerMode == PlayerController.PLAY_MODE_FAST_FORWARD){
                    mStepSpeed = speed;
                    mPlayerMode = PlayerController.PLAY_MODE_FAST_REWIND;
                } else if (mPlayerMode == PlayerController.PLAY_MODE_FAST_REWIND){
                    mStepSpeed = speed;
                }
            } else {
                Log.e(SunPlayer.TAG, "Invalid player state " + mPlayerState);
                return false;
            }
            break;
        }
        return true;
    }

    public boolean pause() {
        Log.e(TAG, "pause is called. mPlayerState=" + mPlayerState);
        boolean canPause = true;
        // READY and STOPPED give false; every other state returns true, including values outside
        // the four known ones, which change nothing.
        if ((mPlayerState == PlayerController.PLAY_STATE_READY)
            || (mPlayerState == PlayerController.PLAY_STATE_STOPPED)) {
            canPause = false;
        } else if (mPlayerState == PlayerController.PLAY_STATE_PAUSED) {
            // Already paused: the call goes to the player again and the state stays PAUSED.
            mMainPlayer.pause();
        } else if (mPlayerState == PlayerController.PLAY_STATE_PLAYING){
            mPlayerState = PlayerController.PLAY_STATE_PAUSED;
            ReportStatusToJS();
            if (mPlayerMode == PlayerController.PLAY_MODE_NORMAL){
                // Stores the position so play can check for the end and trick play can start from
                // it.
                mCurrPosMs = mMainPlayer.getCurrentPosition();
                Log.e(TAG, "pause::  mCurrPosMs="+ mCurrPosMs + " mMediaDuration="+mMediaDuration);
                mMainPlayer.pause();
            } else {
                // Pausing trick play stops the timer and drops pending frames, then seeks the
                // video to the last trick position; the last frame stays on screen until a PLAYING
                // event hides it.
                if (mRetrieverTimer != null) {
                    mRetrieverTimer.cancel();
                    mRetrieverTimer.purge();
                    mRetrieverTimer = null;
                    mRetrieverThread.clearHandlerQueue();
                    mFrameHandler.removeMessages(PlayerController.MSG_NEW_RETRIEVING_DONE);
                }
                mMainPlayer.seekTo(mCurrPosMs);
            }
            // Any pause from PLAYING leaves normal mode, so the next play resumes the video
            // directly.
            mPlayerMode = PlayerController.PLAY_MODE_NORMAL;
        }
        return canPause;
    }

    /**
     * Stop always ends in STOPPED; the player is reset only if something was loaded or
     * playing.
     */
    public void stop() {
        Log.e(TAG, "stop is called. mPlayerState=" + mPlayerState);
        // Stops the stall check so it can't replay media after a stop.
        stopProgressCheckTimer();

        if (mRetrieverTimer != null) {
            mRetrieverTimer.cancel();
            mRetrieverTimer.purge();
            mRetrieverTimer = null;
            mRetrieverThread.clearHandlerQueue();
            mFrameHandler.removeMessages(PlayerController.MSG_NEW_RETRIEVING_DONE);
        }
        // A player that is only READY or already STOPPED is not reset.
        if ((mPlayerState != PlayerController.PLAY_STATE_STOPPED)
            && (mPlayerState != PlayerController.PLAY_STATE_READY)) {
            resetMainPlayer();
        }

        // Restores the default so a later URL's deferred seek is applied.
        setSeekable(true);

        if (mFrameView.getVisibility() != ImageView.INVISIBLE) {
            mFrameView.setVisibility(ImageView.INVISIBLE);
        }
        mPlayerState = PlayerController.PLAY_STATE_STOPPED;

        ReportStatusToJS();

        // Puts onVideoSizeChanged back to its default of keeping the layout.
        setMeasureSpecEXACTLY(1);
    }

    /**
     * Seeks before preparation or outside playing or paused are stored and applied in onPrepared
     * after a deferred play; the call then returns false.
     */
    public boolean seekTo(int posMs) {
        Log.e(SunPlayer.TAG, "seekTo:" + posMs + " mPlayerState=" + mPlayerState + " mPlayerMode=" + mPlayerMode);
        // A direct seek needs PLAYING, normal mode and a prepared player.
        if ((mPlayerState == PlayerController.PLAY_STATE_PLAYING)
            && (mPlayerMode == PlayerController.PLAY_MODE_NORMAL) && mMediaIsPrepared) {
            mMainPlayer.seekTo(posMs);
            return true;
        } else if (mPlayerState == PlayerController.PLAY_STATE_PAUSED){
            // Seeking while paused also resumes normal playback, from the new position.
            mMainPlayer.seekTo(posMs);
            mCurrPosMs = posMs;
            play(PlayerController.PLAY_MODE_NORMAL, 1);
            return true;
        } else {
            // Also reached in trick play; initNewPlayer clears the value, so it survives only
            // until the next onPrepared for the current player.
            mSeekFromStartToPosMs = posMs;
        }
        return false;
    }

    // MediaPlayer.OnSeekCompleteListener
    @Override
    public void onSeekComplete(MediaPlayerBase mp) {
        Log.e(SunPlayer.TAG, "seek completed.");

        // Seeks done by pause in trick mode finish while PAUSED and change nothing; any other
        // completed seek means normal playback.
        if (mPlayerState != PlayerController.PLAY_STATE_PAUSED) {

            if ( android.os.Build.MANUFACTURER != null &&
                    android.os.Build.MANUFACTURER.equalsIgnoreCase("lenovo")) {
            }
            mPlayerState = PlayerController.PLAY_STATE_PLAYING;
            ReportStatusToJS();
            mPlayerMode = PlayerController.PLAY_MODE_NORMAL;
            mCurrPosMs = mMainPlayer.getCurrentPosition();
            mStepSpeed = 1;
            // The next BUFFERING_END calls start once more and sends PLAYING sooner than the 1000
            // ms one below.
            mSeekPlayAsyncIsCalled = true;
            sendEventNotificationDelayed(PlayerController.PLAY_EVENT_PLAYING, 1000);
        }
    }

    // MediaPlayer.OnPreparedListener
    @Override
    public void onPrepared(MediaPlayerBase mp) {
        // A stop recorded in PlayerController wins over a preparation that finishes late.
        if (PlayerController.getCurrPlayState()
                == PlayerController.PLAY_STATE_STOPPED) {
            return;
        }
        // The display surface is attached only now; the SurfaceHolder callbacks do nothing.
        mMainPlayer.setDisplay(mSurfaceView.getHolder());
        mMediaDuration = mMainPlayer.getDuration();
        // MEDIA_READY goes out before mMediaIsPrepared is set.
        sendEventNotification(PlayerController.PLAY_EVENT_MEDIA_READY);
        mMediaIsPrepared = true;
        Log.e(SunPlayer.TAG, "media is prepared. mPlayAsyncIsCalled="
              + mPlayAsyncIsCalled + ", duration:" + mMediaDuration);

        // Only a play asked for during preparation starts the player here; otherwise it waits for
        // play.
        if (mPlayAsyncIsCalled) {
            if (mSeekFromStartToPosMs > 0) {
                Log.e(SunPlayer.TAG, "media is prepared. mSeekFromStartToPosMs="
                      + mSeekFromStartToPosMs);
                // When seeking is off the stored position is dropped and playback starts from 0.
                if (mSeekable) {
                    mMainPlayer.seekTo(mSeekFromStartToPosMs);
                }
                mSeekFromStartToPosMs = 0;
            }
            mMainPlayer.start();
            mPlayerState = PlayerController.PLAY_STATE_PLAYING;
            ReportStatusToJS();
            mPlayerMode = PlayerController.PLAY_MODE_NORMAL;
            mStepSpeed = 1;
            setBlackViewVisable(false);
            sendEventNotificationDelayed(
                PlayerController.PLAY_EVENT_PLAYING, 300);
        }

        // Lets rendering-start and 1009 infos queue the PLAYING runnable again, then starts the
        // stall check for looping media.
        mPlayerInfowhat_buffing=0;
        startProgressCheckTimer();
    }

    private void playAgainImp() {
        // Runs on the outside event handler's thread, where the player is rebuilt.
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                Rect rc = PlayerController.getRect();
                // Reopens the current URL and passes rc.right and rc.bottom in the width and
                // height slots of initNewPlayer.
                initNewPlayer(mMediaUri, false, rc.top, rc.left, rc.right, rc.bottom);
                PlayerController.play(PlayerController.PLAY_MODE_NORMAL, 1);
                // Set after initNewPlayer, which clears it, so onPrepared starts the new player.
                mPlayAsyncIsCalled = true;
            }
        });
    }

    private void playAgain() {
        Log.e(SunPlayer.TAG, "play again.");
        // URLs with a scheme go through a short thread that only posts the rebuild; others post it
        // from here; both end on the event handler.
        if(mMediaUri.toString().contains("://")){
            new Thread(() -> playAgainImp()).start();
        } else {
            playAgainImp();
        }
    }

    // MediaPlayer.OnCompletionListener
    @Override
    public void onCompletion(MediaPlayerBase mp) {
        Log.v(TAG, "onCompletion: mPlayCount=" + mPlayCount);
        // For example with 3 plays: 2 and 1 replay, 0 sends REACHED_END; a loop count of -1 goes
        // to -2, -3 and so on and never ends.
        mPlayCount--;
        if (mPlayCount != 0) {
            playAgain();
        } else {
            sendEventNotification(PlayerController.PLAY_EVENT_REACHED_END);
        }
    }

    // MediaPlayer.OnVideoSizeChangedListener
    @Override
    public void onVideoSizeChanged(MediaPlayerBase mp, int width, int height) {
        Log.e(SunPlayer.TAG,
              "onVideoSizeChanged, width:" + width +
              ", height:" + height + ",mMeasureSpecEXACTLY: " + mMeasureSpecEXACTLY);

        // The black cover is hidden 400 ms later on the event handler, before any resize rule is
        // checked.
        mEventHandler.postDelayed(()->setBlackViewVisable(false), 400);

        int w, h;
        switch (mMeasureSpecEXACTLY) {
            case 1: //default
                return;
            case 3: //MeasureSpec.EXACTLY, width biger than height
                // Skips portrait video: a 720x1280 video gives 820 < 1280, so the layout is kept.
                if ((width + 100) < height) {
                    return;
                }
                break;
            case 4: //MeasureSpec.EXACTLY, height biger than width
                // Skips landscape video: a 1280x720 video gives 1280 > 820, so the layout is kept.
                if (width > (height + 100)) {
                    return;
                }
                break;
            default:
                break;
        }
        w = mSurfaceView.getWidth();
        h = mSurfaceView.getHeight();

        // Fits the video in the surface keeping its aspect ratio by cross-multiplying; for
        // 1920x1080 in 1000x1000, 1920000 > 1080000, so h = 1000 * 1080 / 1920 = 562.
        if (width * h < w * height) {
            w = width * h / height;
        } else if (width * h > w * height) {
            h = w * height / width;
        }
        // Centres the fitted box in the current surface; in that example the top moves down by
        // (1000 - 562) / 2 = 219 and the left by 0.
        setPlayerLayout(mSurfaceView.getTop()+Math.max((mSurfaceView.getHeight() - h) / 2, 0),
                mSurfaceView.getLeft()+Math.max((mSurfaceView.getWidth() - w) / 2, 0), w, h);
    }


    // MediaPlayer.OnInfoListener
    @Override
    public boolean onInfo(MediaPlayerBase mp, int what, int extra) {
        switch (what) {
        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            Log.i(SunPlayer.TAG, "MediaPlayer.MEDIA_INFO_BUFFERING_START extra is "+extra);
            // Buffering start drops every pending frame-handler job, including a queued PLAYING
            // runnable and trick frames.
            mFrameHandler.removeCallbacksAndMessages(null);
            mPlayerInfowhat_buffing = 1;
            break;
        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            Log.i(SunPlayer.TAG, "MediaPlayer.MEDIA_INFO_BUFFERING_END extra is "+extra);
            break;
        case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
            Log.i(SunPlayer.TAG, "MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING extra is "+extra);
            break;
        case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
            Log.i(SunPlayer.TAG, "MediaPlayer.MEDIA_INFO_NOT_SEEKABLE extra is "+extra);
            break;
        default:
            break;
        }
        // Info code 1002 is not logged.
        if(1002 != what){
            Log.e("SunPlayer", "We received an info, " + what + " " + extra);
        }
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            // After a seek, the end of buffering restarts the player and sends PLAYING after 150
            // ms.
            if (mSeekPlayAsyncIsCalled) {
                mSeekPlayAsyncIsCalled = false;
                mMainPlayer.start();
                sendEventNotificationDelayed(PlayerController.PLAY_EVENT_PLAYING, 150);
            }
            else if(mPlayerInfowhat != 710){
                // Removing before posting keeps only one PLAYING runnable pending when infos
                // repeat.
                mFrameHandler.removeCallbacks(PLAY_EVENT_BUFFERING_END_Runnable);
                mFrameHandler.postDelayed(PLAY_EVENT_BUFFERING_END_Runnable , 400);
             }
          }
        else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && mPlayerInfowhat_buffing==0) {
            mFrameHandler.removeCallbacks(PLAY_EVENT_BUFFERING_END_Runnable);
            mFrameHandler.postDelayed(PLAY_EVENT_BUFFERING_END_Runnable , 400);
        }else if (what == 1009 && mPlayerInfowhat_buffing==0) {
            mFrameHandler.removeCallbacks(PLAY_EVENT_BUFFERING_END_Runnable);
            // Info 1009 under the same condition sends PLAYING with no delay.
            mFrameHandler.postDelayed(PLAY_EVENT_BUFFERING_END_Runnable , 0);
        }
        mPlayerInfowhat = what;
        // Returning false tells the player the info was not consumed.
        return false;
    }

    public void setBlackViewVisable(boolean visible){
        // Does nothing before initPlayer has built the cover.
        if(mBlackView != null){
            Log.v(TAG, "setBlackViewVisable: " + visible);
            mBlackView.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Sends PLAYING to both handlers at once through timer threads and hides the black cover on
     * the event handler's thread.
     */
    Runnable PLAY_EVENT_BUFFERING_END_Runnable = () ->
    {
        Log.i(SunPlayer.TAG, "MediaPlayer.MEDIA_INFO_PLAY_EVENT_BUFFERING_END_Runnable");
        sendEventNotificationDelayed(PlayerController.PLAY_EVENT_PLAYING, 0);
        mEventHandler.post(()->setBlackViewVisable(false));
    };

    /**
     * After an error, resets the player and counts the failed play as a completion; with 1 play
     * left REACHED_END goes out, with 3 left the media plays again.
     */
    Runnable mErrorRunnable = () -> {
        resetMainPlayer();
        onCompletion(mMainPlayer);
    };

    // MediaPlayer.OnErrorListener
    @Override
    public boolean onError(MediaPlayerBase mp, int what, int extra) {
        switch (what) {
        case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
            Log.i(SunPlayer.TAG, "MediaPlayer.MEDIA_ERROR_UNSUPPORTED extra is "+extra);
            break;
        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
            Log.i(SunPlayer.TAG, "MediaPlayer.MEDIA_ERROR_SERVER_DIED extra is "+extra);
            break;
        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            Log.i(SunPlayer.TAG, "MediaPlayer.MEDIA_ERROR_UNKNOWN extra is "+extra);
            break;
        case MediaPlayer.MEDIA_ERROR_MALFORMED:
            Log.i(SunPlayer.TAG, "MediaPlayer.MEDIA_ERROR_MALFORMED  extra is "+extra);
            break;
        case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
            Log.i(SunPlayer.TAG, "MediaPlayer.MEDIA_ERROR_TIMED_OUT extra is "+extra);
            break;
        case MediaPlayer.MEDIA_ERROR_IO:
            Log.i(SunPlayer.TAG, "MediaPlayer.MEDIA_ERROR_IO extra is "+extra);
            break;
        default:
            break;
        }

        Log.e(TAG, "onError, what: " + what+", time: "+mMediaUriErrorTime);
        // Looping media replays at once; otherwise the failed URL is recorded and the error
        // runnable runs 1000 ms later, replacing any earlier one.
        if (mPlayCount < 0) {
            playAgain();
        } else {
            mMediaUriError = mMediaUri;
            mEventHandler.removeCallbacks(mErrorRunnable);
            mEventHandler.postDelayed(mErrorRunnable, 1000);
        }
        return false;
    }

    public Rect getRect(){
        // Width and height are in the right and bottom slots.
        return mSurfaceViewRect;
    }

    private boolean initNewPlayer(Uri mediaUri, boolean sync, int top, int left, int width, int height){
        // Places the video surface above the window and other media surfaces.
        mSurfaceView.setZOrderOnTop(true);
        mSurfaceView.setZOrderMediaOverlay(true);
        Log.e(SunPlayer.TAG,
              "initNewPlayer is called. sync:" + sync + ", url: " + mediaUri);

        // Reuses an existing MediaPlayerAndroid and makes a new one only when there is none.
        if ((mMainPlayer == null) || !(mMainPlayer instanceof MediaPlayerAndroid)) {
            mMainPlayer = new MediaPlayerAndroid(this.getContext());
        }
        // Reset puts a reused player back to its idle state so a new data source can be set.
        mMainPlayer.reset();

        mMainPlayer.setOnPreparedListener(this);
        mMainPlayer.setOnCompletionListener(this);
        mMainPlayer.setOnErrorListener(this);
        mMainPlayer.setOnSeekCompleteListener(this);
        mMainPlayer.setOnInfoListener(this);
        mMainPlayer.setOnVideoSizeChangedListener(this);

        // Clears the flags from the previous media so old seeks, durations and deferred plays
        // don't carry over.
        mPlayAsyncIsCalled = false;
        mMediaIsPrepared = false;
        mSeekPlayAsyncIsCalled = false;
        mMediaDuration = 0;
        mCurrPosMs = 0;
        mSeekFromStartToPosMs = 0;

        boolean dataSourceIsSet = true;

        // Refuses the URL that failed last if it is retried within 1000 ms of mMediaUriErrorTime.
        if (mediaUri.equals(mMediaUriError)
            && (System.currentTimeMillis() - mMediaUriErrorTime) < 1000 ) {
            Log.e(TAG, "if (mediaUri.equals(mMediaUriError)" +
                  " && (System.currentTimeMillis() - mMediaUriErrorTime)" +
                  " < 1000){, time: "+System.currentTimeMillis());
            return false;
        }
        try {
            mMainPlayer.setDataSource(mGlobalCtx, mediaUri);
        }
        catch (IllegalArgumentException e1) {
            e1.printStackTrace();
            dataSourceIsSet = false;
        }
        catch (SecurityException e1) {
            e1.printStackTrace();
            dataSourceIsSet = false;
        }
        catch (IllegalStateException e1) {
            e1.printStackTrace();
            dataSourceIsSet = false;
        }
        catch (IOException e1) {
            e1.printStackTrace();
            dataSourceIsSet = false;
        }
        catch (Exception e1) {
            e1.printStackTrace();
            dataSourceIsSet = false;
        }

        // A player with no source is released and nulled, so getters return their defaults.
        if (!dataSourceIsSet) {
            Log.e(SunPlayer.TAG, "set data source failed.");
            mMainPlayer.release();
            mMainPlayer = null;
            return false;
        }

        // Stored even when width or height is 0 and the surface is not moved.
        mSurfaceViewRect.set(left, top, width, height);

        // A zero width or height keeps the surface's current bounds.
        if ((width != 0) && (height != 0)){
            mSurfaceView.layout(left, top, left + width, top + height);
        }


        try {
            // setMediaUrl and playAgainImp pass false, so preparation ends in onPrepared.
            if (sync) {
                mMainPlayer.prepare();
                mMediaIsPrepared = true;
                Log.e(SunPlayer.TAG, "prepare is called done.");
            } else {
                mMainPlayer.prepareAsync();
            }
            // The player view gives up focus once preparation is under way.
            clearFocus();
            return true;
        }
        catch (IllegalStateException e1) {
            e1.printStackTrace();
        }
        catch (IOException e1) {
            e1.printStackTrace();
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
        // On a prepare failure the player is kept, with its source set, and the call returns
        // false.
        return false;
    }

    /**
     * Position seen at the last stall check; 0 each time the check starts.
     */
    private int mLastProgressPosition = 0;
    private void startProgressCheckTimer() {
        stopProgressCheckTimer();
        // The check runs only for looping media, whose play count is negative.
        if(mPlayCount >= 0){
            return;
        }

        Log.v(TAG, "startProgressCheckTimer!!");
        mLastProgressPosition = 0;
        // First check six seconds after preparation.
        mEventHandler.postDelayed(mProgressCheckRunnable, 6000);
    }

    private void stopProgressCheckTimer(){
        Log.v(TAG, "stopProgressCheckTimer!!");
        // Tolerates a null handler because stop can run before setEventHandler.
        if (mEventHandler != null) {
            mEventHandler.removeCallbacks(mProgressCheckRunnable);
        }
    }

    private Runnable mProgressCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads 0 while unprepared, so an unprepared player twice in a row also counts as
            // stalled.
            int currPos = getCurrPosition();
            Log.v(TAG, "mLastProgressPosition=" +
                  mLastProgressPosition + ", currPosition=" + currPos+"");
            // Two reads six seconds apart with the same position count as a stall, including a
            // position stuck at 0 before preparation, unless the media is paused.
            if (mLastProgressPosition == currPos && mPlayerState != PlayerController.PLAY_STATE_PAUSED) {
                // Progress is not moving, we will replay the media.
                playAgain();
            } else {
                // Moving again: remembers the position and checks again in six seconds.
                mLastProgressPosition = currPos;
                mEventHandler.removeCallbacks(mProgressCheckRunnable);
                mEventHandler.postDelayed(mProgressCheckRunnable, 6000);
            }
        }
    };

    public void setMediaUnprepared() {
        // Makes getMediaDuration and getCurrPosition return 0 and turns direct seeks into stored
        // ones until the next preparation.
        mMediaIsPrepared=false;
    }

    private void setVideoLayout(int top, int left,
                                int width, int height) {
        // Top-left gravity with margins places the box at (left, top) inside this FrameLayout.
        LayoutParams lp = new LayoutParams(width, height,
                   Gravity.LEFT | Gravity.TOP);
        lp.setMargins(left, top, 0, 0);
        if (mSurfaceView != null) {
            mSurfaceView.setLayoutParams(lp);

            // The rect is updated only when a surface exists.
            mSurfaceViewRect.set(left, top, width, height);
        }
    }

    private void setFrameLayout(int top, int left,
                                int width, int height) {
        LayoutParams lp = new LayoutParams(width, height,
                   Gravity.LEFT | Gravity.TOP);
        lp.setMargins(left, top, 0, 0);
        mFrameView.setLayoutParams(lp);
    }

    private void releaseMainPlayer() {
        stopProgressCheckTimer();
        // Only acts when a player exists; releasing drops the surface view too, so initPlayer must
        // run again before new media.
        if (mMainPlayer != null) {
            mMainPlayer.stop();
            // Three listeners are cleared before release so no callback reaches this view
            // afterwards.
            mMainPlayer.setOnPreparedListener(null);
            mMainPlayer.setOnCompletionListener(null);
            mMainPlayer.setOnErrorListener(null);
            mMainPlayer.release();
            removeView(mSurfaceView);
            mMainPlayer = null;
            mSurfaceView = null;
            mMediaUri = null;
					
            mAndroidSurfaceView = null;
        }
    }

    private void resetMainPlayer() {
        Log.e(SunPlayer.TAG, "resetMainPlayer");
        // Stop and reset keep the same player object so initNewPlayer can reuse it; without a
        // player nothing changes.
        if (mMainPlayer != null) {
            mMainPlayer.stop();
            mMainPlayer.reset();
						
            // Restores the surface cleared by releaseSurfaceView.
            mSurfaceView = mAndroidSurfaceView;
            mSurfaceView.invalidate();
	
            mPlayAsyncIsCalled = false;
            mMediaIsPrepared = false;
            mMediaDuration = 0;
            mPlayerState = PlayerController.PLAY_STATE_READY;
            ReportStatusToJS();

            mPlayerMode = PlayerController.PLAY_MODE_NORMAL;
            mStepSpeed = 1;
            // The black cover hides the last video frame until playback starts again.
            setBlackViewVisable(true);
        }
    }

    /**
     * MSG_PLAY_EVENT_CHANGED messages carry the event in arg1; on the frame handler PLAY_EVENT_PLAYING
     * hides trick frames and PLAY_EVENT_REACHED_END resets the player.
     */
    private void sendEventNotification(int event) {
        // The event code goes to the listener, then one message goes to each handler at once.
        ReportEventToJS(event);
        if (mEventHandler != null) {
            Message m = new Message();
            m.what = PlayerController.MSG_PLAY_EVENT_CHANGED;
            m.arg1 = event;
            mEventHandler.sendMessage(m);
        }
        if (mFrameHandler != null) {
            Message m = new Message();
            m.what = PlayerController.MSG_PLAY_EVENT_CHANGED;
            m.arg1 = event;
            mFrameHandler.sendMessage(m);
        }
        Log.v(TAG, "sendEventNotification, event=" + event);
    }

    private void sendEventNotificationDelayed(final int event, int delayMS) {
        // Sends the listener the current state rather than the event, with no delay.
        ReportStatusToJS();
        if (mEventHandler != null) {
            // Each call starts a new Timer thread per handler, which sends the message after
            // delayMS.
            new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Message m = new Message();
                        m.what = PlayerController.MSG_PLAY_EVENT_CHANGED;
                        m.arg1 = event;
                        mEventHandler.sendMessage(m);
                    }
                }, delayMS);
        }
        if (mFrameHandler != null) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Message m = new Message();
                    m.what = PlayerController.MSG_PLAY_EVENT_CHANGED;
                    m.arg1 = event;
                    mFrameHandler.sendMessage(m);
                }
            }, delayMS);
        }
        Log.v(TAG, "sendEventNotificationDelayed, event=" + event +
              " ,delayMs="+delayMS);
    }

    private void doTrickPlay() {
        // Replaces any running trick timer and drops frames queued for it.
        if (mRetrieverTimer != null) {
            mRetrieverTimer.cancel();
            mRetrieverTimer.purge();
            mRetrieverTimer = null;
            mRetrieverThread.clearHandlerQueue();
            mFrameHandler.removeMessages(PlayerController.MSG_NEW_RETRIEVING_DONE);
        }
        mRetrieverTimer = new Timer();
        // Runs on the timer's own thread from now on, every 250 ms; mode and speed are read on
        // each tick so play can change them.
        mRetrieverTimer.schedule(new TimerTask() {
                // Captured from mCurrPosMs when the timer is scheduled and moved only inside this
                // task.
                private int trickPosMs = mCurrPosMs;

                @Override
                public void run() {
                    // Each tick moves the position by mStepSpeed * mStepUnitMs
                    if (mPlayerMode == PlayerController.PLAY_MODE_FAST_FORWARD) {
                        // Fast forward stops one step before the end and reports REACHED_END, setting
                        // STOPPED without resetting the player.
                        if ((trickPosMs + (mStepSpeed * mStepUnitMs)) >= mMediaDuration) {
                            mRetrieverTimer.cancel();
                            mRetrieverTimer.purge();
                            mRetrieverTimer = null;
                            mRetrieverThread.clearHandlerQueue();
                            mPlayerState = PlayerController.PLAY_STATE_STOPPED;
                            sendEventNotification(PlayerController.PLAY_EVENT_REACHED_END);
                            return;
                        }
                        trickPosMs += (mStepSpeed * mStepUnitMs);
                    } else {
                        // Rewind past zero seeks the player to 0 and reports REACHED_BEGIN; state stays
                        // playing.
                        if ((trickPosMs - (mStepSpeed * mStepUnitMs)) < 0) {
                            mRetrieverTimer.cancel();
                            mRetrieverTimer.purge();
                            mRetrieverTimer = null;
                            mRetrieverThread.clearHandlerQueue();
                            mMainPlayer.seekTo(0);
                            sendEventNotification(PlayerController.PLAY_EVENT_REACHED_BEGIN);
                            return;
                        }
                        trickPosMs -= (mStepSpeed * mStepUnitMs);
                    }

                    // The retriever fetches the frame at this position and posts it back; the
                    // frame handler reads arg1 as the frame's position.
                    mRetrieverThread.doRetrieving(mFastFwdBkwdUrl, trickPosMs);
                }
            }, 0, mStepUnitMs);
    }


    /**
     * The three surface callbacks only log; the display holder is attached in onPrepared.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e(SunPlayer.TAG, "Surface is created.");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
                               int width, int height) {
        Log.e(SunPlayer.TAG,
              "Surface is changed, width " + width + ", height " + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e(SunPlayer.TAG, "Surface is destroyed.");
    }

    public int getAudioSessionId() {
        // 0 when no player exists.
        if(mMainPlayer == null) return 0;
        return mMainPlayer.getAudioSessionId();
    }

    private String filterLocalVideo(String url){
        // Returns the URL unchanged.
        return url;
    }

   public void clearSurface(){
   }
    
}
