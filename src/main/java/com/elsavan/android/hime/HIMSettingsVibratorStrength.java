/*
 * Single-choice list for the vibration strength preference: the names and values resource arrays
 * run in parallel by index, the row holding the stored value is checked on open, and tapping a row
 * saves that row's value and closes the screen.
 */
package com.elsavan.android.hime;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elsavan.android.utils.Glog;
import com.elsavan.android.utils.GoogleAdBannerList;

public class HIMSettingsVibratorStrength extends GoogleAdBannerList {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			SharedPreferences p = HIMPreference.getPreferenceInstance(this); 
			final String[] strs = getResources().getStringArray(R.array.pref_vib_strength_names);
			setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, strs));
			final ListView listView = getListView();
			
			// The factory strength applies when the key has never been stored.
			final int pref_vibStrength = p.getInt("pref_vib_strength", HIME.Factory.mFsVibStrength);
			final int[] values = getResources().getIntArray(R.array.pref_vib_strength_values);
			
			// Finds the row whose value equals the stored strength; with no match pos ends at
			// values.length, one past the last row.
			int pos=0;
			for(; pos<values.length; pos++){
				if(values[pos]==pref_vibStrength) break;
			}
			
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setSelection(pos);
			listView.setItemChecked(pos, true);
			
		} catch (Exception e) {
			Glog.e("HIMSettingsHanInputMethod.onCreate failed: " + e);
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		int[] values = getResources().getIntArray(R.array.pref_vib_strength_values);
		// The value array entry for the tapped row is stored, not the row index.
		int val = values[position];

		try {
			SharedPreferences p = HIMPreference.getPreferenceInstance(this); 
			SharedPreferences.Editor editor = p.edit();
			editor.putInt("pref_vib_strength", val);
			// commit writes synchronously, so the value is saved before finish closes the screen.
			editor.commit();
			
		} catch (Exception e) {
			Glog.e("HIMSettingsHanInputMethod.onListItemClick failed: " + e);
		}
		
		finish();
	}
	
}
