package com.elsavan.android.hime;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elsavan.android.utils.Glog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Signs in to the server on a worker thread and posts the Bundle key RESULT ("success" or
 * "failure") to the given handler.
 */
public class LoginHandler {
    private final String mId;
    private final String mPassword;

    public LoginHandler(String id, String password) {
        mId = id;
        mPassword = password;
    }

    public void doLogin(final Handler handler, final Context context) {
        final String url = HIMEManager.getServerURL() + "user/login";
        new Thread(() -> {
            Bundle data = new Bundle();
            data.putString("RESULT", login(url) ? "success" : "failure");
            Message msg = handler.obtainMessage();
            msg.setData(data);
            handler.sendMessage(msg);
        }).start();
    }

    private boolean login(String url) {
        try {
            String body = "id=" + URLEncoder.encode(mId, "UTF-8") + "&password=" + URLEncoder.encode(mPassword, "UTF-8");
            String reply = post(url, body);
            return reply != null && new JSONObject(reply).optBoolean("success", false);
        } catch (Exception e) {
            Glog.e("LoginHandler.login: " + e);
            return false;
        }
    }

    /** POSTs a form; the reply body on HTTP 200, else null. */
    static String post(String url, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        conn.setRequestProperty("User-Agent", HIMEManager.getUserAgentStr());
        try {
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) != -1) {
                    buf.write(b, 0, n);
                }
                return buf.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }
}
