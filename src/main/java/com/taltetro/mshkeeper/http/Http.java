/*
 * Builds a one-part multipart body by hand around the file's bytes, accepts only a 2xx status, and
 * reads the whole reply into memory as UTF-8 text. Success and failure both leave this thread only
 * through handler.post, so the WebView and Toast calls run on the handler's looper. copy is the
 * shared byte pump for both the upload and the reply.
 */
package com.taltetro.mshkeeper.http;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Uploads a photo as multipart/form-data on the calling thread. The server's reply goes to the
 * page's uploadFunjs through the handler; a failure is shown as a toast instead.
 */
public class Http {

    public static void execute(String postUrl, Handler handler, WebView webView, Context context, File file) {
        try {
            // A random UUID is the boundary, so the file's bytes are very unlikely to contain the
            // delimiter line.
            String boundary = UUID.randomUUID().toString();
            HttpURLConnection conn = (HttpURLConnection) new URL(postUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Closing both streams here ends the request body before getResponseCode waits for the
            // answer.
            try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                        + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                copy(in, out);
                // The leading CRLF keeps the last file byte apart from the delimiter, and the
                // trailing -- ends the multipart body.
                out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            }
            int status = conn.getResponseCode();
            // Integer division maps 200 to 299 to 2. For example, 204 passes, while 302 or 500
            // throw into the toast path.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status);
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                copy(in, reply);
            }
            String text = reply.toString("UTF-8");
            // JSONObject.quote turns the reply into a JS string literal, so quotes or newlines
            // can't break the call; for example, stored becomes "stored".
            handler.post(() -> webView.evaluateJavascript("javascript:uploadFunjs(" + JSONObject.quote(text) + ")", null));
        } catch (Exception e) {
            e.printStackTrace();
            handler.post(() -> Toast.makeText(context, "图片上传失败：" + e.getMessage(), Toast.LENGTH_SHORT).show());
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
