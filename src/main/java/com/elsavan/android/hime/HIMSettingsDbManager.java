/*
 * Hosts HIMFragmentSettingsDbManager as the activity's whole content and defines shared key names
 * for dictionary database entries. Its lifecycle overrides only log or call super.
 */
package com.elsavan.android.hime;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elsavan.android.utils.Glog;
import com.elsavan.android.utils.GoogleAdBannerPref;

public class HIMSettingsDbManager extends GoogleAdBannerPref {

    /**
     * Key names for dictionary database entries; none is read in this class.
     */
    public static final String KEY_DB_LIST = "DbList";
    public static final String KEY_DB_ARRAY = "DbArray";
    public static final String KEY_DB_NAME_KOREAN = "koreanName";
    public static final String KEY_DB_NAME_ENGLISH = "englishName";
    public static final String KEY_DB_VERSION = "dbversion";
    public static final String KEY_DB_TYPE = "dbType";
    public static final String KEY_DB_FILENAME = "fileName";
    public static final String KEY_DB_GUID= "dbGUID";
    public static final String KEY_DB_VER= "dbVer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Glog.i("HIMSettingsDbManager.onCreate:");
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        HIMFragmentSettingsDbManager preferenceFragment = new HIMFragmentSettingsDbManager();
        // On recreation onCreate runs again, and replace swaps any restored fragment in the
        // container for a new one.
        fragmentTransaction.replace(android.R.id.content, preferenceFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Glog.i("HIMSettingsDbManager.onResume:");
    }

    @Override
    protected void onPause() {
        super.onPause();

        Glog.i("HIMSettingsDbManager.onPause:");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
