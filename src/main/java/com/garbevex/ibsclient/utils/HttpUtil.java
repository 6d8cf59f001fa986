/*
 * Wraps one target URL for blocking HTTP or HTTPS exchanges with fixed timeouts. Each public
 * request method calls setupConnection to open and connect a fresh connection. It then passes that
 * connection to a doRequest or doDownloadFile helper, which writes any body, checks for a 200
 * reply and reads the response, and finally disconnects. setupConnection returns null for a
 * malformed URL, an unsupported scheme or method, a TLS setup error or a failed connect, and each
 * caller turns that null into its own failure value. The static helpers probe a URL or set TLS
 * defaults without needing an instance.
 */
package com.garbevex.ibsclient.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpUtil {
    public static final String TAG = "sl-HttpUtil";
    /**
     * This counter is shared by all instances and only tags log lines. Each constructor bumps it
     * and keeps its own number, so the first instance logs as No.0.
     */
    public static int SerialNo = -1;
    private int mSerialNo;
    /**
     * Read once when the class loads, so a later change to the platform default verifier does not
     * affect connections made here.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    private URL mDstUrl;
    /**
     * Used as both the connect and the read timeout in milliseconds; the one-argument constructor
     * passes 10000.
     */
    private int mTimeout;

    private void log(String msg) {
        Log.v(TAG,"No."+mSerialNo+": "+msg);
    }

    public HttpUtil(String httpUrl) {
        this(httpUrl,10000);
    }

    public HttpUtil(String httpUrl, int timeout){
        SerialNo += 1;
        mSerialNo = SerialNo;
        // A malformed URL leaves mDstUrl null, so every later request fails early in
        // setupConnection instead of throwing.
        try {
            mDstUrl = new URL(httpUrl);
            log("url:"+httpUrl);
        } catch (Exception e) {
            e.printStackTrace();
            mDstUrl = null;
            log("url except:"+httpUrl);
        }
        mTimeout = timeout;
    }

    /**
     * Opens a GET connection only to test reachability; true means the connect step succeeded,
     * whatever the response code would be.
     */
    public boolean httpConnected() {
        HttpURLConnection conn = setupConnection("GET","");
        return (conn != null);
    }

    //发送get请求,返回接收到的数据长度，result用于存放应答内容
    public int httpGet(byte[] result) {
        HttpURLConnection conn = setupConnection("GET","");
        // Returns -2 here, unlike the -1 from doRequest, so callers can tell a failed connect from
        // a failed exchange.
        if(conn == null) return -2;

        int byteNum = doRequest(conn,null, result);

        conn.disconnect();

        return byteNum;
    }

    //发送post请求,返回接收到的数据长度，result用于存放应答内容
    public int httpPost(byte[] entity, String type, byte[] result) {
        HttpURLConnection conn = setupConnection("POST", type);
        // Returns -1, the same value doRequest gives for a failed write or a non-200 reply, so the
        // two cases cannot be told apart here.
        if(conn == null) return -1;

        int byteNum = doRequest(conn,entity, result);

        conn.disconnect();

        return byteNum;
    }

    public String request() {
        return request(null);
    }

    public String request(String requestEntity) {
        return request(requestEntity, "application/json");
    }

    public String request(String requestEntity, String type) {
        // A null or empty body selects GET and anything else selects POST; request() and
        // request(body) arrive here with application/json as the type.
        HttpURLConnection conn = setupConnection((TextUtils.isEmpty(requestEntity)) ? "GET": "POST", type);
        // Returns null, the same value a non-200 reply gives, so a failed connect and a failed
        // exchange look alike to the caller.
        if(conn == null) return null;

        String responseEntity = doRequest(conn,requestEntity);

        conn.disconnect();

        log("respBody: "+(responseEntity == null? "null":responseEntity));

        return responseEntity;
    }

    /**
     * Returns the number of bytes written, fileSize when the local copy already matches, or -1 on
     * any connection, file or status failure.
     */
    public long httpDownloadFile(String fileDir, String fileName, long fileSize) {
        HttpURLConnection conn = setupConnection("GET","");
        if(conn == null) return -1;

        long byteNum = doDownloadFile(conn,fileDir,fileName,fileSize);

        conn.disconnect();

        return byteNum;
    }

    private HttpURLConnection setupConnection(String method, String type) {
        if(mDstUrl == null) return null;
        HttpURLConnection conn = null;
        // Only the http and https schemes are handled; any other scheme leaves conn null, and that
        // null is returned.
        if("http".equals(mDstUrl.getProtocol())){
            try {
                conn = (HttpURLConnection) mDstUrl.openConnection();
            } catch(Exception e) {
                return null;
            }

            conn.setConnectTimeout(mTimeout);
            conn.setReadTimeout(mTimeout);
            conn.setRequestProperty("User-Agent", "Sunlight Hotel Console");
            conn.setRequestProperty("Connection", "Keep-Alive");
            // Only GET and POST are accepted; POST enables output so that doRequest can write a
            // body before it reads the reply.
            if("GET".equals(method)){
                conn.setDoInput(true);
            }else if("POST".equals(method)){
                conn.setDoOutput(true);
                // In this branch an empty type falls back to application/json.
                conn.setRequestProperty("Content-Type" ,(TextUtils.isEmpty(type)? "application/json" :type));
            }else{
                conn.disconnect();
                return null;
            }

            try {
                // Connecting here means callers receive a live connection, and a refused or
                // timed-out connect shows up as null.
                conn.connect();
            } catch (IOException e) {
                conn.disconnect();
                return null;
            }
        }else if("https".equals(mDstUrl.getProtocol())){
            SSLSocketFactory ssf = null;
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key and trust managers make init use the platform defaults, so server
                // certificates are checked against the system trust store.
                sslContext.init(null, null, new SecureRandom());
                ssf = sslContext.getSocketFactory();
            } catch (Exception e) {
                // conn is still null at this point, so a TLS setup failure also yields null.
                return conn;
            }

            HttpsURLConnection httpsConn = null;
            try {
                httpsConn = (HttpsURLConnection) mDstUrl.openConnection();
            } catch (IOException e1) {
                return null;
            }
            //将HttpURLConnection申明为HttpsURLConnection
            httpsConn.setConnectTimeout(mTimeout);
            httpsConn.setReadTimeout(mTimeout);
            httpsConn.setRequestProperty("User-Agent", "Sunlight Hotel Console");
            httpsConn.setRequestProperty("Connection", "Keep-Alive");
            httpsConn.setSSLSocketFactory(ssf);
            httpsConn.setHostnameVerifier(PLATFORM_HOSTNAME_VERIFIER); //使用系统默认的主机名校验
            if("GET".equals(method)){
                httpsConn.setDoInput(true);
            }else if("POST".equals(method)){
                httpsConn.setDoOutput(true);
                // Here type is used as given, with no JSON default.
                httpsConn.setRequestProperty("Content-Type", type);
            }else{
                httpsConn.disconnect();
                // conn is still null, so an unsupported method yields null in this branch too.
                return conn;
            }

            try {
                httpsConn.connect();
            } catch (IOException e) {
                httpsConn.disconnect();
                return null;
            }

            // Assigned only after a successful connect, so every earlier exit returns null.
            conn = httpsConn;
        }

        return conn;
    }

    /**
     * Writes the optional body, then copies a 200 reply into the caller's buffer. Returns the
     * number of bytes copied, or -1 if the write fails, the reply is not 200 or the input stream
     * cannot be opened.
     */
    private int doRequest(HttpURLConnection conn, byte[] requestEntity, byte[] responseEntity) {
        int ret = -1;
        if(requestEntity != null && requestEntity.length > 0) {
            try {
                conn.getOutputStream().write(requestEntity);
                conn.getOutputStream().flush();
                conn.getOutputStream().close();
            } catch (IOException e) {
                e.printStackTrace();
                return ret;
            }
        }

        int respCode = -1;
        try {
            // A failed status read leaves respCode at -1, which skips the read and returns -1.
            respCode = conn.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(200 == respCode) {
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(conn.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
                return ret;
            }

            ret = 0;
            while(true) {
                //缓冲区已满时停止读取
                if(ret >= responseEntity.length) break;
                int len = 0;
                try {
                    len = bis.read(responseEntity,ret,responseEntity.length - ret);
                    if(len == -1) break;
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read error partway through keeps the bytes already copied and returns
                    // their count.
                    break;
                }
                ret += len;
            }

            try {
                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * String version of doRequest that returns the reply text on a 200, or null on a write
     * failure, a non-200 reply or a read error.
     */
    private String doRequest(HttpURLConnection conn, String requestEntity) {
        String responseEntity = null;

        if(!TextUtils.isEmpty(requestEntity)) {
            log("reqBody: "+requestEntity);
            try {
                // getBytes with no argument encodes with the platform default charset.
                conn.getOutputStream().write(requestEntity.getBytes());
                conn.getOutputStream().flush();
                conn.getOutputStream().close();
            } catch (IOException e) {
                e.printStackTrace();
                return responseEntity;
            }
        }

        int respCode = -1;
        try {
            respCode = conn.getResponseCode();
            log("respCode:"+respCode);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(200 == respCode) {
            try {
                // Starting from an empty string means a 200 reply with no body returns empty text,
                // which differs from the null used for failure.
                responseEntity = new String();
                InputStreamReader isr = new InputStreamReader(conn.getInputStream());
                BufferedReader br = new BufferedReader(isr);

                while(true) {
                    String line = br.readLine();
                    if (line == null) break;
                    // readLine strips line terminators and they are not added back, so a reply of
                    // "a\nb" becomes "ab".
                    responseEntity += line;
                }
                isr.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A read error throws away any partial text and returns null.
                responseEntity = null;
            }
        }

        return responseEntity;
    }

    private long doDownloadFile(HttpURLConnection conn, String fileDir, String fileName, long fileSize) {
        long ret = -1;
        if(conn == null) return ret;

        File fileLoc = new File(fileDir);
        File fileCur = new File(fileDir +"/"+ fileName);
        //比较文件长度，如果长度相等则放弃下载
        if((fileSize == fileCur.length()) && (fileSize != 0)) return fileSize;

        //创建文件所在路径，如果创建失败则退出
        fileLoc.mkdirs();
        // mkdirs returns false when the directory already exists, so success is judged by
        // isDirectory instead.
        if(!fileLoc.isDirectory()) return ret;

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(fileCur, "rw");
            // The file is truncated before the status check, so a non-200 reply leaves an empty
            // file behind.
            raf.setLength(0);

            int respCode = -1;
            try {
                respCode = conn.getResponseCode();
                log("respCode:"+respCode);
            } catch (IOException e) {
            }

            if(200 != respCode) {
                raf.close();
                return ret;
            }
        } catch (IOException e) {
            // Covers both a failure to open the file and a failure to close it after a non-200
            // reply.
            return ret;
        }

        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(conn.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            if(raf != null) {
                try {
                    raf.close();
                } catch (IOException ee) {
                }
            }
            return -1;
        }

        ret = 0;
        try {
            // Copies the reply in 32 KB chunks in order, and ret counts every byte written.
            byte[] data = new byte[32768];
            while (true) {
                int len = bis.read(data);
                if (len == -1) break;
                raf.write(data, 0, len);
                ret += len;
            }
        } catch (IOException e) {
            // A read or write error ends the copy, and the partial count is returned rather than
            // -1.
            e.printStackTrace();
        }

        //不管有没有下载成功都关闭文件
        try {
            raf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            bis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns true when a connection to the URL opens and connects within 2000 ms; the response
     * code is never read. A malformed URL returns false.
     */
    public static boolean UrlValid(String urlStr){
        try {
            URL url = new URL(urlStr);
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            conn.connect();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    static class MyX509TrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(java.security.cert.X509Certificate[] arg0, String arg1) {

        }

        @Override
        public void checkServerTrusted(java.security.cert.X509Certificate[] arg0, String arg1) {
        }

        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return new java.security.cert.X509Certificate[]{};
        }

    }

    /**
     * Replaces the process-wide default socket factory for every HttpsURLConnection with one built
     * from the platform default managers; any failure is only printed.
     */
    public static void useDefaultTrust() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the same delegation as MyHostnameVerifier, using the verifier captured when the class
     * loaded.
     */
    public static HostnameVerifier PLATFORM_VERIFIER = (hostname, session) -> PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
}
