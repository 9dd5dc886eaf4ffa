/*
 * Lets the user pick the Chinese simplified or traditional form from a single-choice list. The
 * stored index is parsed to check the current row; a tap stores the tapped position as a string,
 * passes the key to HIMPreference.changedPreference and closes the screen.
 */
package com.elsavan.android.hime;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elsavan.android.utils.Glog;
import com.elsavan.android.utils.GoogleAdBannerList;

public class HIMSettingsChnSimpTrad extends GoogleAdBannerList {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            SharedPreferences appData = HIMPreference.getPreferenceInstance(this);
            String[] items = getResources().getStringArray(R.array.pref_chn_simp_trad_names);
            setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, items));
            ListView lv = getListView();
            // Stored as a string with the default from HIME.Factory.mFsChnSimpTrad; a non-numeric
            // value throws into the catch and leaves no row checked.
            int editModeFlag = Integer.parseInt(appData.getString("pref_chinese_simplified_traditional_select", HIME.Factory.mFsChnSimpTrad));
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setSelection(editModeFlag);
            lv.setItemChecked(editModeFlag, true);
        } catch (Exception e) {
            Glog.e("HIMSettingsHanjaConvFormat.onCreate failed: " + e);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        try {
            SharedPreferences appData = HIMPreference.getPreferenceInstance(this);
            SharedPreferences.Editor editor = appData.edit();
            // The list position is the stored value, so the order of pref_chn_simp_trad_names
            // defines each value's meaning.
            editor.putString("pref_chinese_simplified_traditional_select", String.valueOf(position));
            // The value is committed before HIMPreference is told of the change.
            editor.commit();
            HIMPreference.changedPreference(appData, "pref_chinese_simplified_traditional_select");
        } catch (Exception e) {
            Glog.e("HIMESettingInputLang.onListItemClick failed: " + e);
        }
        // The screen closes even when saving failed.
        finish();
    }

}
