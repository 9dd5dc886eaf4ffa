/*
 * Lets the user pick the Hanja conversion format from a single-choice list. The stored string
 * index checks the current row; a tap stores the tapped position, passes the key to
 * HIMPreference.changedPreference and closes the screen.
 */
package com.elsavan.android.hime;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elsavan.android.utils.Glog;
import com.elsavan.android.utils.GoogleAdBannerList;

public class HIMSettingsHanjaConvFormat extends GoogleAdBannerList {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            SharedPreferences appData = HIMPreference.getPreferenceInstance(this);

            String[] items = getResources().getStringArray(R.array.pref_hanja_conv_format_names);
            setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, items));
            ListView lv = getListView();
            // Defaults to "0"; a non-numeric value throws into the catch and leaves no row
            // checked.
            int editModeFlag = Integer.parseInt(appData.getString("pref_hanja_conv_format", "0"));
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
            // The row position is the stored value, so the order of pref_hanja_conv_format_names
            // fixes each value's meaning.
            editor.putString("pref_hanja_conv_format", String.valueOf(position));
            editor.commit();
            HIMPreference.changedPreference(appData, "pref_hanja_conv_format");
        } catch (Exception e) {
            Glog.e("HIMESettingInputLang.onListItemClick failed: " + e);
        }
        // The screen closes even when saving failed.
        finish();
    }

}
