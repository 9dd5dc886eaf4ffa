/*
 * Lists the available input dictionaries grouped under brand section headers and stores the tapped
 * dictionary's GUID under "pref_select_dict". If HIMEManager reports no brands, a BuildDictList
 * thread is started with mHandler and the list is drawn at once as a single untitled section. When
 * that thread's message 1000 arrives, the handler rebuilds the list. The adapter keeps one GUID
 * per row, empty for headers, so a tapped position maps straight to a GUID.
 */
package com.elsavan.android.hime;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.elsavan.android.common.SectionListOptionAdapter;
import com.elsavan.android.composer.ImsInputHangul;
import com.elsavan.android.utils.Glog;
import com.elsavan.android.utils.GoogleAdBannerList;

public class HIMSettingsLanguageList extends GoogleAdBannerList {
	private SectionListOptionAdapter mAdapter;
	/**
	 * Created with the no-argument constructor while the activity is constructed, so it is bound
	 * to the main thread's looper. updateDictList therefore runs on the UI thread even when the
	 * message is sent from another thread.
	 */
	Handler mHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			int param = msg.what;
			switch (param) 
			{
				// dictionary list has been rebuilt
				case 1000:
					updateDictList();
					break;

				default:
					break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		HIMEManager manager = HIMEManager.getInstance(this);
		// With no brands, the build is started in the background and updateDictList below still
		// draws the list from what is available now.
		if (manager.getBrandCount() == 0) {
			BuildDictList t1 = new BuildDictList(mHandler);
			t1.start();
		}
		
		updateDictList();
	}

	protected void onListItemClick(ListView listview, View view, int position, long id) 
	{
		super.onListItemClick(listview, view, position, id);
		
		try 
		{
			HIMPreference pref = HIMPreference.getStaticInstance();
			if (null != pref) {
				int language = pref.getLastLanguage();
				// Only last-language values 3 and 1 are reset to -1 before the new dictionary is
				// saved. Other values are kept.
				if (language == 3 || language == 1) {
					pref.setLastLanguage(-1);
				}
			}
			SharedPreferences shared = HIMPreference.getPreferenceInstance(this);
			SharedPreferences.Editor editor = shared.edit();
			// Header rows carry an empty GUID; their view takes the touch, so they never reach here.
			String value = mAdapter.getGuid(position);
			editor.putString("pref_select_dict", value);
			editor.commit();	
			HIMPreference.changedPreference(shared, "pref_select_dict");
		} catch (Exception e) {
			Glog.e("HIMSettingsLanguageList.onListItemClick: " + e);
			e.printStackTrace();
		}
		finish();
	}
	
	/**
	 * Rebuilds mAdapter from scratch on each call, re-applies it to the ListView and checks the
	 * row holding the stored GUID. If no GUID matches, pos stays 0, which is the first header row.
	 */
	void updateDictList() {
		try {
			HIMPreference pref = HIMPreference.getStaticInstance(this);
			String selectedGUID = pref.getSelectDictGUID(this);
			mAdapter = new SectionListOptionAdapter(this);
			
			int count = HIMEManager.getInstance(this).getDictCount();
			HIMEManager manager = HIMEManager.getInstance(this);
			int brandCount = manager.getBrandCount();
			boolean needToProcess = false;
			// With no brands, the outer loop runs once with an empty brand name and no brand
			// filter, so every dictionary falls into one section.
			if (brandCount == 0) {
				needToProcess = true;
				brandCount = 1;
			}
			int pos = 0;
			int index = 0;
			for (int n = 0; n < brandCount; n++) {
				String brandName = "";
				int group = 0;
				if (false == needToProcess) {
					brandName = manager.getBrandName(this, n);
				}
				for (int i = 0; i < count; i++) {
					String guid = HIMEManager.getInstance(this).getDictGUID(i);
					if (needToProcess) {
						
					} else {
						String ownerBrand = HIMEManager.getInstance(this).getDictBrand(this, guid);
						// The brand match is exact and case-sensitive. A dictionary whose brand
						// matches no listed brand is not shown.
						if (!ownerBrand.equals(brandName)) {
							continue;
						}
					}		
					// A header is added only before a brand's first kept dictionary, so a brand
					// with no dictionaries gets no header. The header's empty GUID keeps the GUID
					// list aligned with the rows.
					if (group == 0) {
						mAdapter.addSectionHeaderItem(brandName);
						mAdapter.addGuid("");
						index++;
						group = 1;
					}
					// index is the row the next item will take, so pos gets the row of the
					// selected GUID. Example: brand A with d1 and d2, and brand B with d3, give
					// rows header A 0, d1 1, d2 2, header B 3, d3 4. If d3 is selected, pos is 4.
					if (selectedGUID.equals(guid)) {
						pos = index;
					}
					String name = HIMEManager.getInstance(this).getDictName(this, ImsInputHangul.getHanInput(), guid);
					// The GUID compared here gets no row, though reaching it can still start its
					// brand's header.
					if (!guid.equalsIgnoreCase("E3B9F2485AB44213B0DDBB4C8525CB97")) {
						mAdapter.addTitle(name);
						mAdapter.addGuid(guid);
						index++;
					}
				}
			}
			
			ListView lv = getListView();
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lv.setAdapter(mAdapter);
			lv.setSelection(pos);
			lv.setItemChecked(pos, true);
		} catch (Exception e) {
			Glog.e("HIMSettingsLanguageList.onCreate: " + e);
		}
	}
}
