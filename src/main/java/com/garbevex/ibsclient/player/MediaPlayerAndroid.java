/*
 * Adapts the platform MediaPlayer to the MediaPlayerBase interface. The constructor routes each
 * platform callback to the matching listener field of the base class and passes this wrapper, not
 * the platform player. Each field is read when the event fires, so listeners set after
 * construction still receive events. Most control calls go straight through; the buffer percent
 * and the surface view are kept here.
 */
package com.garbevex.ibsclient.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * MediaPlayerBase over the platform android.media.MediaPlayer; its events reach the base listeners.
 */
public class MediaPlayerAndroid extends MediaPlayerBase {
    private static final String TAG = "sl-MediaPlayerAndroid";
    /**
     * One platform player for the life of the wrapper; after release() it cannot be used again.
     */
    private final MediaPlayer mPlayer = new MediaPlayer();
    private SurfaceView mSurfaceView;
    /**
     * The last percent from the buffering callback; 0 until one arrives, and 0 again after reset.
     */
    private int mBufferPercent;

    public MediaPlayerAndroid(Context context) {
        super(context);
        mPlayer.setOnPreparedListener(mp -> {
            if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(this);
        });
        mPlayer.setOnCompletionListener(mp -> {
            if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(this);
        });
        mPlayer.setOnBufferingUpdateListener((mp, percent) -> {
            // Cached before notifying, so getBufferPercentage agrees with what the listener has
            // just been told.
            mBufferPercent = percent;
            if (mOnBufferingUpdateListener != null) mOnBufferingUpdateListener.onBufferingUpdate(this, percent);
        });
        mPlayer.setOnSeekCompleteListener(mp -> {
            if (mOnSeekCompleteListener != null) mOnSeekCompleteListener.onSeekComplete(this);
        });
        mPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (mOnVideoSizeChangedListener != null) mOnVideoSizeChangedListener.onVideoSizeChanged(this, width, height);
        });
        // Handled here, so the platform does not complete the play on top of SunPlayer's error path.
        mPlayer.setOnErrorListener((mp, what, extra) -> {
            if (mOnErrorListener != null) mOnErrorListener.onError(this, what, extra);
            return true;
        });
        // With no info listener set, false is returned, telling the platform that the info was not
        // handled.
        mPlayer.setOnInfoListener((mp, what, extra) ->
                mOnInfoListener != null && mOnInfoListener.onInfo(this, what, extra));
    }

    @Override
    public void selectTrack(int index) {
        mPlayer.selectTrack(index);
    }

    @Override
    public MediaPlayer.TrackInfo[] getTrackInfo() {
        return mPlayer.getTrackInfo();
    }

    @Override
    public void release() {
        mPlayer.release();
    }

    @Override
    public void reset() {
        // Cleared with the reset, since the buffering state of the old source no longer applies.
        mBufferPercent = 0;
        mPlayer.reset();
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        mPlayer.prepare();
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        mPlayer.prepareAsync();
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        mPlayer.setDataSource(context, uri);
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        mPlayer.setDisplay(holder);
    }

    @Override
    public void setSurface(Surface surface) {
        mPlayer.setSurface(surface);
    }

    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        // Only remembered for getSurfaceView; video reaches a surface only through setDisplay or
        // setSurface.
        mSurfaceView = surfaceView;
    }

    @Override
    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    @Override
    public void start() {
        mPlayer.start();
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public void stop() {
        mPlayer.stop();
    }

    @Override
    public int getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int millisecond) throws IllegalStateException {
        mPlayer.seekTo(millisecond);
    }

    @Override
    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Comes from the cached callback value, not from a query to the platform player.
        return mBufferPercent;
    }

    @Override
    public boolean canPause() {
        // Pause and both seek directions are reported as possible whatever the source is.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mPlayer.getAudioSessionId();
    }
}
