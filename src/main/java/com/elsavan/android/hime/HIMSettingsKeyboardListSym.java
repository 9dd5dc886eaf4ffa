/*
 * Lets the user pick the symbol keyboard layout from the rows of MultiSkbLayoutListAdapter. On
 * open, the row given by getSuitableKeyboardLayout(this, 8) is checked. A tap stores the tapped
 * position under "pref_keyboard_layout_symbol", signals the change through HIMPreference and
 * closes the screen.
 */
package com.elsavan.android.hime;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.elsavan.android.skbs.MultiSkbLayoutListAdapter;
import com.elsavan.android.utils.Glog;
import com.elsavan.android.utils.GoogleAdBannerList;

public class HIMSettingsKeyboardListSym extends GoogleAdBannerList {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {			
			int layout = HIMPreference.getSuitableKeyboardLayout(this, 8);
			
			MultiSkbLayoutListAdapter adapter = new MultiSkbLayoutListAdapter(this, Color.WHITE, Color.GRAY);
			setListAdapter(adapter);
			
			ListView lv = getListView();			
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// setSelection scrolls the list to the row and setItemChecked marks it. Both are
			// needed, because selection alone does not show the check mark in single-choice mode.
			lv.setSelection(layout);
			lv.setItemChecked(layout, true);			
		} catch (Exception e) {
			Glog.e("HIMSettingsKeyboardList.onCreate failed: " + e);
		}
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		try {
			SharedPreferences shared = HIMPreference.getPreferenceInstance(this);
			SharedPreferences.Editor editor = shared.edit();
			// Stored as a string holding the list position, as HIMPreference reads it.
			editor.putString("pref_keyboard_layout_symbol", String.valueOf(position));
			// commit is synchronous, so the position is stored before changedPreference is invoked
			// and before finish closes the screen.
			editor.commit();	
			HIMPreference.changedPreference(shared, "pref_keyboard_layout_symbol");
		} catch (Exception e) {
			Glog.e("HIMSettingsKeyboardList.onListItemClick failed: " + e);
		}
		
		finish();
	}
}
