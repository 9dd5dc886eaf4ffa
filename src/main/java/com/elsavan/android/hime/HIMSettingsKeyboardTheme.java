/*
 * Shows the keyboard theme names from a string array resource in a single-choice list inside the
 * ui_theme layout, next to an ad banner. It saves the tapped row index as a string under
 * "pref_keyboard_theme". The row checked on open is the stored value parsed as an int, with
 * HIME.Factory.mFsKeyboardTheme as the default. A colour picker dialog is also built in onCreate,
 * and its OK callback only updates mColor.
 */
package com.elsavan.android.hime;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elsavan.android.utils.Glog;
import com.elsavan.android.utils.GoogleAdBanner;
import com.elsavan.android.utils.GoogleAdBannerList;

public class HIMSettingsKeyboardTheme  extends GoogleAdBannerList {

	/**
	 * Starting colour handed to the colour picker. It is replaced by the colour passed to onOk and
	 * otherwise stays unchanged.
	 */
	private int mColor = Color.WHITE;
	private ColorPickerDialog mColorPickerDialog;
	private GoogleAdBanner mGoogleAdBanner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom layout is set before getListView and setListAdapter run, so those calls work
		// on the list inside ui_theme.
		setContentView(R.layout.ui_theme);
		mGoogleAdBanner = new GoogleAdBanner(this);
		
		try {
			SharedPreferences shared = HIMPreference.getPreferenceInstance(this);
			
			Resources res = getResources();
			String[] theme = res.getStringArray(R.array.pref_keyboard_theme_names);
			setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, theme));
			
			ListView listview = getListView();
			
			int value = Integer.parseInt(shared.getString("pref_keyboard_theme", HIME.Factory.mFsKeyboardTheme));			
			
			listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listview.setSelection(value);
			listview.setItemChecked(value, true);
			
			// The dialog starts from the current mColor. The touch and cancel callbacks do
			// nothing, so only OK changes state.
			mColorPickerDialog = new ColorPickerDialog(this, mColor, new ColorPickerDialog.OnAmbilWarnaListener() {
				@Override
				public void onTouchTue(ColorPickerDialog dialog, int color) {
				}

				@Override
				public void onOk(ColorPickerDialog dialog, int color) {
					mColor = color;
				}

				@Override
				public void onCancel(ColorPickerDialog dialog) {
				}
			});
		} catch (Exception e) {
			Glog.e("HIMSettingsHanInputMethod.onCreate failed: " + e);
		}
	}
	
	protected void onListItemClick(ListView listview, View view, int position, long id) {
		super.onListItemClick(listview, view, position, id);
		
		try {
			SharedPreferences shared = HIMPreference.getPreferenceInstance(this);
			SharedPreferences.Editor editor = shared.edit();
			// Uses the same index-as-string form that onCreate reads back with Integer.parseInt.
			// commit finishes writing before HIMPreference.changedPreference runs.
			editor.putString("pref_keyboard_theme", String.valueOf(position));
			editor.commit();
			HIMPreference.changedPreference(shared, "pref_keyboard_theme");
		} catch (Exception e) {
			Glog.e("HIMSettingsHanInputMethod.onListItemClick failed: " + e);
		}
		finish();
	}
}
