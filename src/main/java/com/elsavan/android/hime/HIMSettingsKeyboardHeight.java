/*
 * Shows the keyboard height choices from a string array resource as a single-choice list and
 * stores the tapped row in shared preferences. The saved value is the row index kept as a string
 * under "pref_keyboard_height", so the order of the resource array decides what each stored number
 * means.
 */
package com.elsavan.android.hime;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elsavan.android.utils.Glog;
import com.elsavan.android.utils.GoogleAdBannerList;

public class HIMSettingsKeyboardHeight extends GoogleAdBannerList {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			SharedPreferences shared = HIMPreference.getPreferenceInstance(this);
			
			Resources res = getResources();
			String[] heights = res.getStringArray(R.array.pref_keyboard_height_names);
			setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, heights));
			
			ListView listview = getListView();
			
			// The stored string is parsed back to a row index. A non-numeric value throws, the
			// catch logs it, and the list stays shown with no row checked because the adapter was
			// already set.
			int value = Integer.parseInt(shared.getString("pref_keyboard_height", HIME.Factory.mFsKeyboardHeight));			
			
			listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listview.setSelection(value);
			listview.setItemChecked(value, true);
		} catch (Exception e) {
			Glog.e("HIMSettingsHanInputMethod.onCreate failed: " + e);
		}
	}
	
	protected void onListItemClick(ListView listview, View view, int position, long id) {
		super.onListItemClick(listview, view, position, id);
		try {
			SharedPreferences shared = HIMPreference.getPreferenceInstance(this);
			SharedPreferences.Editor editor = shared.edit();
			editor.putString("pref_keyboard_height", String.valueOf(position));
			// commit writes synchronously, so the new value is stored before
			// HIMPreference.changedPreference is called with the key and before finish closes the
			// screen.
			editor.commit();
			HIMPreference.changedPreference(shared, "pref_keyboard_height");
		} catch (Exception e) {
			Glog.e("HIMSettingsHanInputMethod.onListItemClick failed: " + e);
		}
		finish();
	}
}
