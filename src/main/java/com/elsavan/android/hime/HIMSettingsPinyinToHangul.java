/*
 * Shows the Hangul spelling options for pinyin from a string array resource and stores the tapped
 * row index as an int under "pref_hangul_spell_of_pinyin". The index read on open is kept in last.
 * Tapping the row already stored closes the screen without writing or signalling a change.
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

public class HIMSettingsPinyinToHangul extends GoogleAdBannerList {
	/**
	 * Row index stored when the screen opened. It stays 0 if reading it threw.
	 */
	private int last;
	private int current;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			SharedPreferences shared = HIMPreference.getPreferenceInstance(this);

			Resources res = getResources();
			String[] values = res.getStringArray(
					R.array.pref_hangul_spell_of_pinyin_values);
			setListAdapter(new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_single_choice, values));

			ListView listview = getListView();

			// Unlike the neighbouring settings screens, this key is read and written as an int,
			// with HIME.Factory.mHangulSpellOfPinyinDef as the default.
			last = shared.getInt("pref_hangul_spell_of_pinyin", HIME.Factory.mHangulSpellOfPinyinDef);

			listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listview.setSelection(last);
			listview.setItemChecked(last, true);

		} catch (Exception e) {
			Glog.e("HIMSettingsPinyinToHangul.onCreate: " + e);
		}
	}

	/**
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, View, int, long)
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		current = position;
		// When the positions are equal, the commit and the changedPreference call are skipped.
		// finish runs either way.
		if (last != current) {
			try {
				SharedPreferences shared = HIMPreference.getPreferenceInstance(this);
				SharedPreferences.Editor editor = shared.edit();
				editor.putInt("pref_hangul_spell_of_pinyin", current);
				editor.commit();
				HIMPreference.changedPreference(shared, "pref_hangul_spell_of_pinyin");

			} catch (Exception e) {
				Glog.e("HIMESettingInputLang.onDestroy: " + e);
			}
		}

		finish();
	}
}
