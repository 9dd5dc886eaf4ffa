/*
 * Does nothing when the manager can't be created, the user is logged out, or the selected
 * dictionary has no user dictionary. Otherwise it starts a sync flagged as automatic, with no
 * handler to receive the result.
 */
package com.elsavan.android.hime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elsavan.android.composer.ImsInputHangul;

/**
 * Receives the scheduled sync broadcast (com.elsavan.android.db.sync) while the IME runs, and
 * syncs the user dictionary when logged in.
 */
public class PrivateCommandBR extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        HIMEManager manager = HIMEManager.getInstance(context);
        if (manager != null && manager.gLogin
                && manager.isSupportUserDict(context, ImsInputHangul.getHanInput())) {
            manager.doUserDictSync(context, ImsInputHangul.getHanInput(), null, true);
        }
    }
}
