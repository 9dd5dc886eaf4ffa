/*
 * Lets the user pick the writing language from the adapter that LangContainer supplies. The
 * position is stored as an int, not a string, in "pref_writing_language". The last language is
 * cleared at the same time, and then HIMPreference is told of the change.
 */
package com.elsavan.android.hime;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.elsavan.android.skbs.LangContainer;
import com.elsavan.android.utils.Glog;
import com.elsavan.android.utils.GoogleAdBannerList;

public class HIMSettingsInputLang extends GoogleAdBannerList {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            SharedPreferences appData = HIMPreference.getPreferenceInstance(this);
            setListAdapter(LangContainer.getInstance(this).getListAdapter(this));
            ListView lv = getListView();
            // Defaults to -1 when no language has been chosen yet.
            int writingLanguage = appData.getInt("pref_writing_language", -1);
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setSelection(writingLanguage);
            lv.setItemChecked(writingLanguage, true);
        } catch (Exception e) {
            Glog.e("HIMESettingInputLang.onCreate failed: " + e);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        try {
            SharedPreferences appData = HIMPreference.getPreferenceInstance(this);
            SharedPreferences.Editor editor = appData.edit();

            editor.putInt("pref_writing_language", position);
            // -1 is the value HIMSettingsHanInputMethod reads when no last language is stored.
            editor.putInt("pref_last_language", -1);
            editor.commit();

            HIMPreference.changedPreference(appData, "pref_writing_language");
        } catch (Exception e) {
            Glog.e("HIMESettingInputLang.onListItemClick failed: " + e);
        }
        finish();
    }

}
