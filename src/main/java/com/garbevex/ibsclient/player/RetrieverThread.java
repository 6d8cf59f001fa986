/*
 * Runs a worker thread with its own Looper that fetches single frame images over HTTP for media
 * positions. doRetrieving, called from any thread, queues a request carrying the URL and position
 * on this thread's handler. The handler then fetches the URL with a pos query parameter, decodes
 * the body into a Bitmap, adds it to the shared deque and sends MSG_NEW_RETRIEVING_DONE with the
 * position to the owner's handler. Requests run one at a time in the order they were queued. The
 * thread must be started, and run must have created mRHandler, before doRetrieving is called;
 * stopLooper ends the loop and run returns.
 */
package com.garbevex.ibsclient.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;

import timber.log.Timber;

public class RetrieverThread extends Thread {

    private Handler mRHandler; //本线程中处理取帧请求的Handler
    private Handler mMHandler; //接收取帧结果的Handler
    /**
     * The deque is shared with the handler's owner; both sides lock it while they change it.
     */
    private ArrayDeque<Bitmap> mFrameQue;
    private static final String TAG = "sl-RetrieverThread";

    RetrieverThread(Handler hHandler, ArrayDeque<Bitmap> frameque)
    {
        mMHandler = hHandler;
        mFrameQue = frameque;
    }

    /**
     * The position goes in arg1 and the URL in the data bundle under "DST_URL"; mRHandler must
     * already exist, so run has to have reached its handler setup.
     */
    public void doRetrieving (Uri dstUrl, int ipos)
    {
        String url = dstUrl.toString();
        Timber.d("***************Retrieve media url " + url);
        Message actionMsg = new Message();
        actionMsg.what = PlayerController.MSG_NEW_RETRIEVING_ACTION;
        actionMsg.arg1 = ipos;
        Bundle data = new Bundle();
        data.putString("DST_URL", url);
        actionMsg.setData(data);
        mRHandler.sendMessage(actionMsg);
    }

    /**
     * Quitting drops every pending request; Looper.loop then returns and the thread ends.
     */
    public void stopLooper()
    {
        if (mRHandler != null)
            mRHandler.getLooper().quit();
    }

    /**
     * Removes only the requests not yet started; one already being fetched still finishes and can
     * still add its frame.
     */
    public void clearHandlerQueue()
    {
        if (mRHandler != null)
            mRHandler.removeMessages(PlayerController.MSG_NEW_RETRIEVING_ACTION);
    }

    public void run() {
        Timber.d("We are waiting for message.");
        Looper.prepare();//为本线程创建一个looper，使该线程成为一个循环的线程
        mRHandler = new Handler() {//创建一个处理消息的handler
            public void handleMessage(Message msg) {
                // 位于工作线程中，处理耗时的网络请求
                if (msg.what == PlayerController.MSG_NEW_RETRIEVING_ACTION) {
                    Bundle data = msg.getData();
                    String dstUrl = data.getString("DST_URL");
                    if (dstUrl == null)
                        return;

                    URL url = null;
                    try {
                        // The position is appended as a query parameter, after any query the URL
                        // already has.
                        url = new URL(dstUrl + (dstUrl.contains("?") ? "&pos=" : "?pos=") + msg.arg1);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        return;
                    }
                    HttpURLConnection con = null;
                    try {
                        con = (HttpURLConnection) url.openConnection();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        // Only the connect step is limited to 2 seconds; no read timeout is set
                        // here.
                        con.setConnectTimeout(2000);
                        con.setRequestMethod("GET");
                        con.setRequestProperty("User-Agent", "Frame Client");
                        con.setRequestProperty("Connection", "Keep-Alive");
                        // Any status other than 200 sends nothing to mMHandler, so the owner gets
                        // no result for that position.
                        if (con.getResponseCode() == 200) {
                            InputStream is = new BufferedInputStream(con.getInputStream());
                            Bitmap frame = BitmapFactory.decodeStream(is);
                            if (frame != null) {
                                Timber.d("We got a frame at "+ msg.arg1 + " second.");
                                // The frame is queued before the done message is sent, so when the
                                // owner handles MSG_NEW_RETRIEVING_DONE the frame is already in
                                // the deque.
                                synchronized (mFrameQue) {
                                    mFrameQue.addLast(frame);
                                }
                                // 获要发送的消息
                                Message frameMsg= new Message();
                                frameMsg.what = PlayerController.MSG_NEW_RETRIEVING_DONE;
                                frameMsg.arg1 = msg.arg1;
                                // 发送消息
                                mMHandler.sendMessage(frameMsg);
                            } else
                                Log.w(TAG, "We DID NOT get a frame.");
                            is.close();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs on every path after the connection is opened, including failures
                        // while reading or decoding.
                        con.disconnect();
                    }
                }
            }
        };
        Looper.loop();//使消息循环起来
        Timber.d("We go out.");

    }

}
