// Stand-in for the Baidu speech REST demo's helper (com.baidu.speech.restapi.common.ConnUtil), written
// from this project's callers; not the maker's code.
package com.baidu.speech.restapi.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class ConnUtil {

    public static String urlEncode(String str) throws UnsupportedEncodingException {
        return URLEncoder.encode(str, "UTF-8");
    }

    /** The whole body; a status other than 200 throws IOException. */
    public static byte[] getResponseBytes(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        if (code != 200) throw new IOException("http response code is " + code);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static String getResponseString(HttpURLConnection conn) throws IOException {
        return new String(getResponseBytes(conn), "UTF-8");
    }
}
