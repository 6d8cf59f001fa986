/*
 * Turns a piece of text into speech on a background thread. It sends a GET query to a
 * text-to-audio endpoint and saves an MP3 reply to the file given to the constructor. Each run
 * call starts its own thread, so the callback fires on that thread: with 200 and the file path on
 * success, or with -1 and the error body or exception text otherwise.
 */
package com.garbevex.ibsclient;

import com.baidu.speech.restapi.common.ConnUtil;
import com.baidu.speech.restapi.common.TokenHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TtsPlayer {
    // 设置AK/SK
    private final String appKey = "YOUR_API_KEY";
    private final String secretKey = "YOUR_SECRET_KEY";
    // 发声人
    private final int per = 0;
    // 语速
    private final int spd = 5;
    // 音调
    private final int pit = 5;
    // 音量
    private final int vol = 5;

    public final String url = "http://tsn.baidu.com/text2audio";

    // 用户唯一标识
    private String cuid = "1234567JAVA";


    private TokenHolder holder;
    private File mResultFile;

    public TtsPlayer(File resultFile) {
        this.holder = new TokenHolder(appKey, secretKey, "audio_voice_assistant_get");
        this.mResultFile = resultFile;
    }

    public void run(String tex, CommonCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    String token = holder.getToken();
                    // Only an absent or empty token triggers a refresh, which is tried once before
                    // the query is built.
                    if (token == null || token.isEmpty()) {
                        holder.resfresh();
                        token = holder.getToken();
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append(url);

                    // Only the text is URL-encoded, and the other values are appended as they are,
                    // giving for example
                    // ?tex=<encoded>&per=0&spd=5&pit=5&vol=5&cuid=...&tok=...&lan=zh&ctp=1.
                    String text = ConnUtil.urlEncode(tex);
                    sb.append("?tex=").append(text);

                    sb.append("&per=" + per);
                    sb.append("&spd=" + spd);
                    sb.append("&pit=" + pit);
                    sb.append("&vol=" + vol);
                    sb.append("&cuid=" + cuid);
                    sb.append("&tok=" + token);
                    sb.append("&lan=zh&ctp=1");

                    URL url = new URL(sb.toString());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5000);
                    // Reading the content type sends the request. A type containing mp3 means
                    // audio came back, and anything else, including a null type, is read as an
                    // error body.
                    String contentType = conn.getContentType();
                    if (contentType != null && contentType.contains("mp3")) {
                        byte[] bytes = ConnUtil.getResponseBytes(conn);
                        // no target file to write to
                        if (mResultFile == null)
                            return;
                        // The response overwrites the whole file and the stream is closed before
                        // code 200 is reported with the absolute path.
                        try (FileOutputStream os = new FileOutputStream(mResultFile)) {
                            os.write(bytes);
                        }
                        System.out.println("mp3 file write to " + mResultFile.getAbsolutePath());
                        if (callback != null)
                            callback.resp(200, mResultFile.getAbsolutePath());
                    } else {
                        System.err.println("ERROR: content-type= " + contentType);
                        String res = ConnUtil.getResponseString(conn);
                        System.err.println(res);
                        if (callback != null)
                            callback.resp(-1, res);
                    }

                } catch (Exception e) {
                    // Network, encoding and file errors all end here and are reported as -1 with
                    // the exception's text.
                    e.printStackTrace();
                    if (callback != null)
                        callback.resp(-1, e.toString());
                }
            }
        }).start();
    }

}
