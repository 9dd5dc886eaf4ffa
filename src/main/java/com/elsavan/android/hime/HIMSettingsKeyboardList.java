/*
 * Lists the main dictionary file name of the first dictionary known to HIMEManager and closes when
 * a row is tapped. The checked row comes from HIMPreference.getSuitableKeyboardLayout with
 * argument 1. Tapping saves nothing and only finishes the activity.
 */
package com.elsavan.android.hime;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elsavan.android.utils.Glog;
import com.elsavan.android.utils.GoogleAdBannerList;

import java.util.ArrayList;

public class HIMSettingsKeyboardList  extends GoogleAdBannerList {
	private ArrayList<String> list;
	private ArrayAdapter<String> adapter;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			HIMEManager manager = HIMEManager.getInstance(HIME.getInstance());
			
			int layout = HIMPreference.getSuitableKeyboardLayout(this, 1);
			// The list holds exactly one entry, built from the dictionary GUID at index 0.
			list = new ArrayList<String>();
			
			String n = manager.getDictGUID(0);
			list.add(manager.getMainDictFileName(n));
			
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list);
			setListAdapter(adapter);
			
			ListView lv = getListView();
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lv.setSelection(layout);
			lv.setItemChecked(layout, true);
		} catch (Exception e) {
			Glog.e("HIMSettingsKeyboardList.onCreate failed: " + e);
		}
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		finish();
	}
}
