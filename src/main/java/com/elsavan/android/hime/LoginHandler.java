/*
 * Holds the ID and password given at construction and sends them as a form-encoded POST to the
 * server's user/login path. Success needs an HTTP 200 reply whose JSON carries success set to
 * true.
 */
package com.elsavan.android.hime;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elsavan.android.utils.Glog;

import org.json.JSONObject;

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
        // The URL is built on the caller's thread, before the worker starts.
        final String url = HIMEManager.getServerURL() + "user/login";
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                data.putString("RESULT", login(url) ? "success" : "failure");
                Message msg = handler.obtainMessage();
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }).start();
    }

    private boolean login(String url) {
        try {
            // Both fields are URL-encoded as UTF-8, so characters such as & or = in a password
            // can't split the form.
            String body = "id=" + URLEncoder.encode(mId, "UTF-8") + "&password=" + URLEncoder.encode(mPassword, "UTF-8");
            String reply = HIMEManager.httpPost(url, body);
            // A non-200 reply, a missing success field or unparsable JSON all count as failure.
            return reply != null && new JSONObject(reply).optBoolean("success", false);
        } catch (Exception e) {
            Glog.e("LoginHandler.login: " + e);
            return false;
        }
    }
}
