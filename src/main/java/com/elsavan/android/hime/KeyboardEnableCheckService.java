/*
 * IntentService whose worker thread keeps reading the enabled input method list until this app's
 * package appears in it, then returns so the service can stop.
 */
package com.elsavan.android.hime;

import android.app.IntentService;
import android.content.Intent;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

public class KeyboardEnableCheckService extends IntentService {

    public KeyboardEnableCheckService() {
        super("HIMEService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String pkgName = this.getPackageName();
        boolean bFound = false;
        // Polls until this package's input method shows up as enabled.
        while( !bFound ) {
            // The list is fetched again on every pass with no pause between polls, so the worker
            // stays busy for as long as the input method is not enabled.
            List<InputMethodInfo> list = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).getEnabledInputMethodList();
            // A match sets bFound, which the while test reads only after the whole list has been
            // scanned.
            for( InputMethodInfo info : list ) {
                if( info.getPackageName().equals(pkgName) ) {
                    bFound = true;
                }
            }
        }
    }
}
