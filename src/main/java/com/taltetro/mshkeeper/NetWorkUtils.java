/*
 * Checks server reachability on background threads and reports a boolean to a callback on the
 * thread that asked. It does this through a Handler created on that thread. One variant runs a
 * single system ping to a host. The other POSTs a body to a URL in a helper thread and waits at
 * most three seconds for HTTP 200. A Comparable<Boolean> serves as the callback, and its compareTo
 * return value is ignored.
 */
package com.taltetro.mshkeeper;

import android.os.Handler;
import android.os.Message;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetWorkUtils {

    /**
     * @param getUrl：检测路由或ip地址
     * @param callback :回调函数
     */
    public static void isNetWorkAvailable(final String getUrl, Comparable<Boolean> callback) {
        // The no-argument Handler binds to the calling thread's Looper, so the caller must have
        // one, as the main thread does; the callback then runs there.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (callback != null) {
                    // arg1 of 0 means reachable; any other value, -1 here, reports false.
                    callback.compareTo(msg.arg1 == 0);
                }
            }
        };

        new Thread(new Runnable() {
            public void run() {
                Runtime runtime = Runtime.getRuntime();
                Message message = new Message();
                try {
                    // Sends one echo request. Exit status 0 means a reply came back; any other
                    // status or an exception reports false.
                    String command = "/system/bin/ping -c 1 " + getUrl;
                    Process ipProcess = runtime.exec(command);
                    if (ipProcess.waitFor() != 0) {
                        message.arg1 = -1;
                    } else {
                        message.arg1 = 0;
                    }
                    ipProcess.getInputStream().close();
                } catch (Exception e) {
                    message.arg1 = -1;
                    e.printStackTrace();
                } finally {
                    runtime.gc();
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    public static void isNetWorkAvailableOfPost(final String urlStr, final String json, Comparable<Boolean> callback) {
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (callback != null) {
                    callback.compareTo(msg.arg1 == 0);
                }
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();

                try {
                    // The request runs on its own thread and join waits up to 3000 ms. If the
                    // request has not finished, get returns the initial 0 and the check reports
                    // false.
                    Connection con = new Connection(urlStr, json);
                    Thread th = new Thread(con);
                    th.start();
                    th.join(3000);
                    int status = con.get();
                    message.arg1 = status == HttpURLConnection.HTTP_OK ? 0 : -1;

                } catch (Exception e) {
                    message.arg1 = -1;
                    e.printStackTrace();
                } finally {
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Runnable that POSTs json as UTF-8 with a form content type and records the response status.
     * The synchronized get and set make the value written on the request thread visible to the
     * waiting thread.
     */
    private static class Connection implements Runnable {
        private String urlStr;
        private String json;
        private int responseCode;

        public Connection(String urlStr, String json) {
            this.urlStr = urlStr;
            this.json = json;
        }

        @Override
        public void run() {
            try {
                URL url = new URL(urlStr);
                // get connection instance
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // set request method
                conn.setRequestMethod("POST");
                // enable input and output
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // set content-type
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.connect();
                // The body is written and its stream closed before getResponseCode, which sends
                // the request and reads the status.
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(json.getBytes("UTF-8"));
                }

                this.set(conn.getResponseCode());
                conn.disconnect();
            } catch (Exception e) {
                // On failure responseCode stays 0, which the caller treats as unreachable.
                e.printStackTrace();
            }
        }

        public synchronized void set(int value) {
            this.responseCode = value;
        }

        public synchronized int get() {
            return responseCode;
        }
    }

}
