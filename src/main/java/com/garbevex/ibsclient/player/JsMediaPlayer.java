/*
 * Bridges a web page's JavaScript calls to the static PlayerController. Each command that changes
 * playback is posted onto mHandler, so PlayerController runs on the handler's thread rather than
 * the bridge thread that invoked it. Player events arrive at the same handler as
 * MSG_PLAY_EVENT_CHANGED messages, are turned into JSON strings, queued, and announced by running
 * onMediaPlayerEvent in the page. The page then pulls them with getEvent. The constructor
 * registers the handler and release unregisters it.
 */
package com.garbevex.ibsclient.player;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.garbevex.ibsclient.MainActivity;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsMediaPlayer {
    private final static String TAG = "sl-JsMediaPlayer";
	/**
	 * Static, so it is shared by every instance; open sets it to true and stop sets it to false,
	 * both on the handler thread.
	 */
	public static boolean extPlaying = false; // 外部链接正在播放标志
    /**
     * A concurrent deque because the handler thread adds events while JavaScript bridge threads
     * poll and clear it.
     */
    public Deque<String> mEventDeque = new ConcurrentLinkedDeque<>();

	private int mDisplayMode = 0; // 0: 播放区域, 1: 全屏显示

	/**
	 * The no-argument Handler binds to the Looper of the thread constructing this object, so
	 * construction must happen on a thread with a Looper, such as the main thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch ( msg.what ) {
			case PlayerController.MSG_PLAY_EVENT_CHANGED:
				if (mJSWebViewInterface != null) {
                    // Unmapped codes give null and are neither queued nor signalled.
                    String event = JsMediaPlayer.playEventToStr(msg.arg1);
                    if (event == null) break;
	                mEventDeque.add(event);
					// The callback carries no data; the page must drain the queue with getEvent
					// until it returns null.
					mJSWebViewInterface.loadUrl("javascript:if (onMediaPlayerEvent) onMediaPlayerEvent();");
				}
			// The event case falls through to default, which only breaks.
			default:
				break;
			}
		}
	};

	JSWebViewInterface mJSWebViewInterface;

	public JsMediaPlayer(JSWebViewInterface webview) {
		mJSWebViewInterface = webview;
		PlayerController.registerEventChangeHandler(mHandler);
	}

	@JavascriptInterface
    public String getEvent() {
        // Returns the oldest queued event, or null when the queue is empty.
        return mEventDeque.poll();
    }

    @JavascriptInterface
    public void clearEvent() {
        mEventDeque.clear();
    }

	/**
	 * Maps a player event code to a JSON string; REACHED_BEGIN gives "{}", the URL, network and player
	 * errors all give the error type, unknown codes give null.
	 */
	public static String playEventToStr(int event) {
		try {
			JSONObject json = new JSONObject();
			switch(event) {
				case PlayerController.PLAY_EVENT_REACHED_BEGIN:
					// 不带类型，返回空对象
					break;
				case PlayerController.PLAY_EVENT_PLAYING:
					json.put("type", "EVENT_MEDIA_BEGINING");
					break;
				case PlayerController.PLAY_EVENT_REACHED_END:
					json.put("type", "EVENT_MEDIA_END");
					break;
				case PlayerController.PLAY_EVENT_URL_ERROR:
					json.put("type", "EVENT_MEDIA_ERROR");
					break;
				case PlayerController.PLAY_EVENT_NET_BROKEN:
					json.put("type", "EVENT_MEDIA_ERROR");
					break;
				case PlayerController.PLAY_EVENT_PLAYER_ERROR:
					json.put("type", "EVENT_MEDIA_ERROR");
					break;
				case PlayerController.PLAY_EVENT_BUFFERING_START:
					json.put("type", "EVENT_MEDIA_BUFFERING_START");
					break;
				case PlayerController.PLAY_EVENT_BUFFERING_END:
					json.put("type", "EVENT_MEDIA_BUFFERING_END");
					break;
				default:
					return null;
			}
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	@JavascriptInterface
	public int getNativePlayerInstanceID() {
		Log.v(TAG, "getNativePlayerInstanceID");
		// Returns the same value, 1001, on every call.
		return 1001;
	}

	@JavascriptInterface
	public void initMediaPlayer(int arg) {
		Log.v(TAG, "initMediaPlayer");
	}

	@JavascriptInterface
	public void initMediaPlayer(int arg0, int arg1, int arg2, int arg3,int
			arg4, int arg5, int arg6, int arg7, int arg8, int arg9, int arg10,int arg11, int arg12, int arg13) {
		Log.v(TAG, "initMediaPlayer");
	}

	@JavascriptInterface
	public void releaseMediaPlayer(int arg) {
		Log.v(TAG, "releaseMediaPlayer");
	}

	@JavascriptInterface
	public void setSingleMedia(String url) {
		Log.v(TAG, "setSingleMedia, url: " + url);
		// 参数为 [{"mediaUrl": "..."}] 形式的 JSON 数组，解析失败时按普通地址播放
		try {
			JSONArray jArr = new JSONArray(url);
			if (jArr.length() == 0) {
				return;
			}
			url = jArr.getJSONObject(0).optString("mediaUrl");
			if (TextUtils.isEmpty(url)) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.open(url);
	}

	@JavascriptInterface
	public void playFromStart() {
		Log.v(TAG, "playFromStart");
		this.start();
	}

	@JavascriptInterface
	public void playUrl(String url) {
		Log.v(TAG, "playUrl");
		this.open(url);
	}

	@JavascriptInterface
	public void start() {
        mHandler.post(() -> {
			// Stale events are dropped before playback, so the page sees only events from this
			// run.
			JsMediaPlayer.this.clearEvent();
			PlayerController.play(PlayerController.PLAY_MODE_NORMAL, 1);
		});
	}

	@JavascriptInterface
	public void open(final String url) {
		Log.v(TAG, "open: " + url);
        mHandler.post(() -> {
			Log.v(TAG, "open: " + url);
			PlayerController.setMediaUrl(url, false);
			extPlaying = true;
		});
	}

	@JavascriptInterface
	public void pause() {
        mHandler.post(PlayerController::pause);
	}

	@JavascriptInterface
	public void resume() {
        // Same call as start, but the queued events are kept.
        mHandler.post(() -> PlayerController.play(PlayerController.PLAY_MODE_NORMAL, 1));
	}

	@JavascriptInterface
	public void refreshVideoDisplay() {
		Log.v(TAG, "refreshVideoDisplay: ");
	}

	@JavascriptInterface
	public void setVideoDisplayMode(int mode) {
		Log.v(TAG, "setVideoDisplayMode: " + mode);

		// Takes effect only on the next setVideoDisplayArea call.
		mDisplayMode = mode;
	}

	@JavascriptInterface
	public void setVideoDisplayArea(int x, int y, int width, int height) {
		// In mode 1 the given rectangle is ignored and the player goes full screen.
		if (1 == mDisplayMode) {
			setVideoDisplayFullScreen();
			return;
		}

		// Requires MainActivity.instance() to be non-null when called.
		DisplayMetrics dm = MainActivity.instance().getResources().getDisplayMetrics();
		// Values are scaled by density, e.g. 100 at density 2.0 gives 200.
		final int finalTop = (int) (y * dm.density);
		final int finalLeft = (int) (x * dm.density);
		final int finalWidth = (int) (width * dm.density);
		final int finalHeight = (int) (height * dm.density);

        // The arguments go in top, left, width, height order, so y precedes x.
        mHandler.post(() -> PlayerController.setPlayerPos(finalTop, finalLeft, finalWidth, finalHeight));
	}

	@JavascriptInterface
	public void setVideoDisplayFullScreen() {
        mHandler.post(PlayerController::setVideoDisplayFullScreen);
	}

	@JavascriptInterface
	public void seek(final int millis) {
        mHandler.post(() -> PlayerController.seekTo(millis));
	}

	@JavascriptInterface
	public void stop() {
		// The argument of stop(int) is unused, so both overloads behave alike.
		stop(1);
	}

	@JavascriptInterface
	public void stop(int arg) {
		Log.v(TAG, "stop");
		
        mHandler.post(() -> {
			extPlaying = false;
			PlayerController.stop();
		});
	}

	@JavascriptInterface
	public int getMediaDuration() {
		// The getters and selectTrack call PlayerController directly on the calling bridge thread,
		// without posting.
		return PlayerController.getMediaDuration();
	}

	@JavascriptInterface
	public int getCurrentPlayTime() {
		return PlayerController.getCurrPosition();
	}

	@JavascriptInterface
	public int getPlaybackMode() {
		return PlayerController.getCurrPlayState();
	}

	@JavascriptInterface
	public int getMuteFlag() {
		// Always reports 1.
		return 1;
	}

	@JavascriptInterface
	public String getTrackInfo() {
		return PlayerController.getTrackInfo();
	}

	@JavascriptInterface
	public void selectTrack(int index) {
		PlayerController.selectTrack(index);
	}

	@JavascriptInterface
	public void setMeasureSpecEXACTLY(int exactly) {
        mHandler.post(() -> PlayerController.setMeasureSpecEXACTLY(exactly));
	}

	/**
	 * Unregisters the handler; afterwards player events are dropped because the interface
	 * is null.
	 */
	public void release() {
		// Runnables already posted still run; only event delivery to the page stops.
		PlayerController.unregisterEventChangeHandler(mHandler);
		mJSWebViewInterface = null;
	}
}
