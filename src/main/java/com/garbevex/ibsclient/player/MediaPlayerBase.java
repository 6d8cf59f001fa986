/*
 * Declares the player contract used by the app: a context kept at construction, one replaceable
 * listener slot for each callback kind, and abstract lifecycle, surface and track methods modelled
 * on android.media.MediaPlayer. Each setter overwrites the previous listener, and passing null
 * clears it. Subclasses are responsible for invoking these listeners. Because the class also
 * implements MediaController.MediaPlayerControl, a concrete subclass must also supply that
 * interface's methods, such as start, pause and isPlaying.
 */
package com.garbevex.ibsclient.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

import java.io.IOException;

/**
 * 定义播放器的通用接口方法
 */
abstract public class MediaPlayerBase implements MediaController.MediaPlayerControl {

    /**
     * Package-private, set once by the constructor and read by subclasses.
     */
    Context mContext;

    public MediaPlayerBase(Context context) {
        mContext = context;
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayerBase mediaPlayer);
    }

    /**
     * Holds a single listener; a second setOnPreparedListener call replaces the first.
     */
    protected OnPreparedListener mOnPreparedListener;

    public void setOnPreparedListener(OnPreparedListener preparedListener) {
        mOnPreparedListener = preparedListener;
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayerBase mediaPlayer);
    }

    protected OnCompletionListener mOnCompletionListener;

    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        mOnCompletionListener = onCompletionListener;
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayerBase mediaPlayer, int percent);
    }

    protected OnBufferingUpdateListener mOnBufferingUpdateListener;

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener onBufferingUpdateListener) {
        mOnBufferingUpdateListener = onBufferingUpdateListener;
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayerBase mediaPlayer);
    }

    protected OnSeekCompleteListener mOnSeekCompleteListener;

    public void setOnSeekCompleteListener(OnSeekCompleteListener onSeekCompleteListener) {
        mOnSeekCompleteListener = onSeekCompleteListener;
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayerBase mediaPlayer, int width, int height);
    }

    protected OnVideoSizeChangedListener mOnVideoSizeChangedListener;

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener videoSizeChangedListener) {
        mOnVideoSizeChangedListener = videoSizeChangedListener;
    }

    public interface OnErrorListener {
        /**
         * Returns a boolean whose meaning is decided by the subclass that calls the listener.
         */
        boolean onError(MediaPlayerBase mediaPlayer, int what, int extra);
    }

    protected OnErrorListener mOnErrorListener;

    public void setOnErrorListener(OnErrorListener errorListener) {
        mOnErrorListener = errorListener;
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayerBase mediaPlayer, int what, int extra);
    }

    protected OnInfoListener mOnInfoListener;

    public void setOnInfoListener(OnInfoListener infoListener) {
        mOnInfoListener = infoListener;
    }

    /**
     * The index is meant to refer to a position in the array returned by getTrackInfo.
     */
    abstract public void selectTrack(int index);

    abstract public MediaPlayer.TrackInfo[] getTrackInfo();

    abstract public void release();

    abstract public void reset();

    /**
     * prepare blocks until the player is ready, whereas prepareAsync returns at once, and
     * readiness is then reported through mOnPreparedListener if the subclass calls it.
     */
    abstract public void prepare() throws IOException, IllegalStateException;

    abstract public void prepareAsync() throws IllegalStateException;

    abstract public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    abstract public void setDisplay(SurfaceHolder holder);

    abstract public void setSurface(Surface surface);

    /**
     * Stores the SurfaceView that getSurfaceView later returns, as an alternative to setDisplay or
     * setSurface.
     */
    abstract public void setSurfaceView(SurfaceView surfaceView);

    abstract public SurfaceView getSurfaceView();

    abstract public void stop();

    /**
     * These re-declare MediaPlayerControl methods as abstract, and seekTo adds an unchecked
     * IllegalStateException to its signature.
     */
    abstract public int getDuration();

    abstract public int getCurrentPosition();

    /**
     * The position is given in milliseconds.
     */
    abstract public void seekTo(int millisecond) throws IllegalStateException;

    abstract public int getAudioSessionId();
}
