/*
 * Sends the encrypted device id to the server's user/device_reg path on a new thread and reads the
 * reply as JSON. The handler gets a message only when success is true and expireDate is non-empty.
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
 * Registers this device with the licence server on a worker thread. Only when the server grants a
 * trial does it post TRIAL_USE and the capsule-encrypted EXPIRE_DATE it sent; a refusal or an error
 * posts nothing.
 */
public class DeviceRegHandler {
    private final String mEncryptedDeviceId;

    public DeviceRegHandler(String encryptedDeviceId) {
        mEncryptedDeviceId = encryptedDeviceId;
    }

    public void doDeviceReg(final Handler handler, final Context context) {
        final String url = HIMEManager.getServerURL() + "user/device_reg";
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The id is sent as a UTF-8 URL-encoded form field.
                    String reply = HIMEManager.httpPost(url, "deviceId=" + URLEncoder.encode(mEncryptedDeviceId, "UTF-8"));
                    // A null reply leaves json null, and the check below then sends nothing.
                    JSONObject json = reply == null ? null : new JSONObject(reply);
                    String expire = json == null ? "" : json.optString("expireDate", "");
                    if (json != null && json.optBoolean("success", false) && expire.length() > 0) {
                        Bundle data = new Bundle();
                        data.putString("TRIAL_USE", "true");
                        data.putString("EXPIRE_DATE", expire);
                        Message msg = handler.obtainMessage();
                        msg.setData(data);
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    // Errors, including malformed JSON, are only logged, and the handler gets no
                    // message.
                    Glog.e("DeviceRegHandler.doDeviceReg: " + e);
                }
            }
        }).start();
    }
}
