/*
 * Worker thread that asks the HIMEManager to build the supported and server dictionary lists, then
 * signals the caller's handler.
 */
package com.elsavan.android.hime;

import android.os.Handler;

/**
 * Builds the brand list of the dictionaries (from the server's list where it answers, else from the
 * installed ones alone), then sends message 1000 to the handler.
 */
public class BuildDictList extends Thread {
    private final Handler mHandler;

    public BuildDictList(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void run() {
        HIMEManager manager = HIMEManager.getInstance(HIME.getInstance());
        if (manager != null) {
            manager.buildSupportDBInfoList();
            manager.buildAndCheckServerDBInfoList();
        }
        // Sent even when no manager exists, so the handler always gets an answer.
        mHandler.sendEmptyMessage(1000);
    }
}
