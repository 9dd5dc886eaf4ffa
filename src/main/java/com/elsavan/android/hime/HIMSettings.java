/*
 * Opens the app's main settings activity: it starts KeyboardEnableCheckService, places
 * HIMFragmentSettings in the content area and, on each resume, checks how the keyboard is set up
 * in the system. If no enabled input method belongs to this package, a dialog offers the system
 * input method settings or closes the activity. If the keyboard is enabled but the default input
 * method id does not contain the package string, the system picker is shown once per activity
 * instance. Most other overrides only call super or log.
 */
package com.elsavan.android.hime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elsavan.android.skbs.LangContainer;
import com.elsavan.android.utils.Glog;
import com.elsavan.android.utils.GoogleAdBanner;
import com.elsavan.android.utils.GoogleAdBannerPref;

public class HIMSettings extends GoogleAdBannerPref implements
        DialogInterface.OnDismissListener {
    /**
     * Reset in onCreate and set after the picker is shown, so returning from the picker does not
     * reopen it on every resume; a recreated activity starts from false again.
     */
    private boolean mPickerAlreadyShow;
    private boolean mOkClicked;

    /**
     * Read once at creation from LangContainer.
     */
    boolean mHandWriteSupport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GoogleAdBanner.init(this);
        super.onCreate(savedInstanceState);
        Glog.i("HIMSettings.onCreate:");

        // Started on every creation of this activity.
        startService(new Intent(this, KeyboardEnableCheckService.class));
        mPickerAlreadyShow = false;

        mHandWriteSupport = LangContainer.getInstance(this).isHandWriteSupport();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        HIMFragmentSettings preferenceFragment = new HIMFragmentSettings();
        // Replacing into android.R.id.content makes the fragment the whole content view, with no
        // layout file.
        fragmentTransaction.replace(android.R.id.content, preferenceFragment);
        fragmentTransaction.commit();
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Glog.i("HIMSettings.onActivityResult:");
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isKeyboardEnabled() {
        String name = getPackageName();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean enabled = false;
        // Matches any enabled input method by package name, so any input method from this package
        // counts.
        for (InputMethodInfo info : imm.getEnabledInputMethodList()) {
            if (info.getPackageName().equals(name)) {
                enabled = true;
            }
        }
        return enabled;
    }

    void showKeyboardEnableMsgDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.ime_name_hunmin);
        alertDialog.setMessage(R.string.turn_on_switch_hunmin);
        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // After the user returns from the system settings, onResume runs the same check
                // again.
                startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
            }
        });
        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                HIMSettings.this.finish();
            }
        });
        // A failure to show the dialog is ignored; the check simply repeats on the next resume.
        try {
            alertDialog.show();
        } catch (Exception e) {
        }
    }

    void showKeyboardSelectMsgDialog() {
        InputMethodManager immgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        immgr.showInputMethodPicker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glog.i("HIMSettings.onResume:");
        try {
            // If the setting is null, contains below throws and the catch only logs it.
            String curKeyboardId = Settings.Secure.getString(getContentResolver(),

                    android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);
            if (isKeyboardEnabled() == false) {
                showKeyboardEnableMsgDialog();
                return;
            } else {
                // A substring match on the package name, not an exact id comparison.
                if (curKeyboardId.contains("com.elsavan.android.hime") == false) {
                    if (mPickerAlreadyShow == false) {
                        showKeyboardSelectMsgDialog();
                        mPickerAlreadyShow = true;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Glog.e("HIMESettings.onResume: " + e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Glog.i("HIMSettings.onPause:");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Glog.i("HIMSettings.onDismiss:");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
