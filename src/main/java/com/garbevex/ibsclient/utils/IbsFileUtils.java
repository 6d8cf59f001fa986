/*
 * Reads text from app assets or any stream as UTF-8, and writes strings to files as UTF-8.
 * readTextFromAssets returns an empty string both for bad arguments and for read errors, so
 * callers cannot tell a failure from an empty file.
 */
package com.garbevex.ibsclient.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import timber.log.Timber;

public class IbsFileUtils {
    private static final String TAG = "sl-IbsFileUtils";
    /**
     * Size of each chunk read from a stream; it does not limit the total length that can be read.
     */
    private static int READ_BYTE_BLOCK = 8192;

    public static String readTextFromAssets(Context context, String fileName) {
        if(context == null || TextUtils.isEmpty(fileName)) {
            Timber.d("readTextFromAssets: context or fileName is null!");
            return "";
        }

        String txt = "";
        try {
            InputStream in = context.getAssets().open(fileName);
            txt = readTextStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return txt;
    }

    /**
     * Reads until read returns zero or less and then closes the stream, so callers hand over
     * ownership of it.
     */
    public static String readTextStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = new byte[READ_BYTE_BLOCK];
        while (true) {
            int len = in.read(bytes);
            if (len <= 0) {
                break;
            }
            out.write(bytes, 0, len);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * FileOutputStream truncates any existing content, so the file ends up holding exactly text.
     */
    public static void saveText(String text, File file) throws IOException {
        if (!file.exists()) {
            file.createNewFile();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
