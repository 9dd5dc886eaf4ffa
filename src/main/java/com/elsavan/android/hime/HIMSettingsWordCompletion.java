/*
 * Single-choice list for the word-completion preference, where the row index itself is the stored
 * value: opening checks the stored row, and tapping a row saves its index, notifies HIMPreference
 * and closes the screen.
 */
package com.elsavan.android.hime;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elsavan.android.utils.Glog;
import com.elsavan.android.utils.GoogleAdBannerList;

public class HIMSettingsWordCompletion extends GoogleAdBannerList {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			SharedPreferences p = HIMPreference.getPreferenceInstance(this); 
			final String[] strs = getResources().getStringArray(R.array.pref_word_completion_list);
			setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, strs));
			final ListView listView = getListView();
			// The stored int is used directly as a row index; the factory default applies when the
			// key is unset.
			final int prefcv = p.getInt("pref_word_completion", HIME.Factory.mFsWordCompletion);
			
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setSelection(prefcv);
			listView.setItemChecked(prefcv, true);
			
		} catch (Exception e) {
			Glog.e("HIMSettingsWordCompletion.onCreate failed: " + e);
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		try {
			SharedPreferences p = HIMPreference.getPreferenceInstance(this); 
			SharedPreferences.Editor editor = p.edit();
			// Example: tapping the third row stores 2.
			editor.putInt("pref_word_completion", position);
			editor.commit();
			// Runs after commit so the saved value is already in place when HIMPreference is told
			// of the change.
			HIMPreference.changedPreference(p, "pref_word_completion");
			
		} catch (Exception e) {
			Glog.e("HIMSettingsWordCompletion.onListItemClick failed: " + e);
		}
		
		finish();
	}
}
