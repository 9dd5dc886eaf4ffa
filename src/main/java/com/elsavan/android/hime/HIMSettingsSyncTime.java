/*
 * Edits the sync schedule. A single-choice list picks the sync mode, stored as an int under
 * "pref_sync_time", and two TimePickers hold a time of day and a period. onResume and each list
 * tap run onListItemClicked, which sets which controls are visible and loads both pickers from
 * HIMPreference. onPause and the button save both pickers, and onPause then calls
 * HIMEManager.setSyncTimer. The at-time picker and the button show only for the mode equal to
 * HIMPreference.SYNC_TIME_VALUE_SET, and the period picker is hidden in every mode.
 */
package com.elsavan.android.hime;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.elsavan.android.utils.Glog;
import com.elsavan.android.utils.GoogleAdBanner;
import com.elsavan.android.utils.NonScrollListView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class HIMSettingsSyncTime extends AppCompatActivity {
	/**
	 * Row index of the current sync mode. It is read from preferences in onCreate and replaced on
	 * each tap, and onListItemClicked reads it to choose visibility.
	 */
	private int mLast;
	private Button mButton;
	private TimePicker mTimePickerAtTime;
	private TimePicker mTimePickerPeriod;
	private SharedPreferences mSharedPreference;
	private ArrayAdapter mArrayAdapter;
	private GoogleAdBanner mGoogleAdBanner;
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so it takes effect for the views and the
		// action bar created afterwards.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_sync_time2);
		
		mGoogleAdBanner = new GoogleAdBanner(this);
		
		ActionBar supportActionBar = getSupportActionBar();
		// Shows the Up arrow, which onOptionsItemSelected handles as android.R.id.home by
		// finishing.
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		
		try {			
			mTimePickerAtTime = (TimePicker) findViewById(R.id.atTimepicker);
			mTimePickerAtTime.setIs24HourView(false);
			mTimePickerPeriod = (TimePicker) findViewById(R.id.periodPicker);
			// The period picker uses the 24-hour view, so its hours 0 to 23 map directly onto the
			// hour part of the period.
			mTimePickerPeriod.setIs24HourView(true);
			HIME.setMinute(mTimePickerPeriod, 0);

			NonScrollListView listview = (NonScrollListView) findViewById(R.id.listview1);
			listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			String[] values = getResources().getStringArray(R.array.pref_sync_time_item_list);
			
			mArrayAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_list_item_single_choice, values);
			
			mLast = getSyncTimeSettingValue();

			listview.setAdapter(mArrayAdapter);
			listview.setOnItemClickListener(mItemClickListener);
			listview.setSelection(mLast);
			listview.setItemChecked(mLast, true);


			mButton = (Button) findViewById(R.id.syncTimeButton);
			mButton.setOnClickListener(onClickListener);
		} catch (Exception e) {
			Glog.e("HIMSettingsSyncTime.onCreate: " + e);
		}

	}


	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate, so visibility and picker
		// values are filled before any tap.
		onListItemClicked();
	}


	@Override
	protected void onPause() {
		super.onPause();
		setSyncTimeValues();
		// Picker values are stored before setSyncTimer is called.
		HIMEManager.getInstance(this).setSyncTimer(this);
	}

	protected void onListItemClicked() {
		if (mLast != HIMPreference.SYNC_TIME_VALUE_SET) {
			setSyncTimeVisibility(View.GONE, View.GONE);
		} else {
			setSyncTimeVisibility(View.VISIBLE, View.GONE);
		}

		// The at-time is kept as epoch milliseconds. Only its hour and minute in the device's
		// default time zone are shown, and the date part is dropped.
		Date date = new Date(getSyncTimeValueAtTime());

		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(date);

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		HIME.setTime(mTimePickerAtTime, hour, minute);

		Glog.d("HIMSettingsSyncTime.onResume: getSyncTimeValuePeriod= "
				+ getSyncTimeValuePeriod());

		// The period is stored in milliseconds and split into hours and minutes. Example:
		// 5,400,000 ms is 90 minutes, 90 % 60 gives 30 minutes, and 5,400,000 / 3,600,000 gives 1
		// hour, so the picker shows 1:30. Hours are taken modulo 24.
		long t = getSyncTimeValuePeriod();
		minute = (int) ((t / (60 * 1000)) % 60);
		hour = (int) ((t / (60 * 60 * 1000)) % 24);
		HIME.setTime(mTimePickerPeriod, hour, minute);
	}

	
	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			setSyncTimeValues();
			finish();
		}
	};

	private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		// mLast is updated first because onListItemClicked reads it. The mode is saved at once,
		// and tapping row 0 also closes the screen.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mLast = position;
			mArrayAdapter.notifyDataSetChanged();
			setSyncTimeSettingValue(position);
			onListItemClicked();
			if (position == 0)
				finish();
		}
	};

	void setSyncTimeSettingValue(int mode) {
		try {
			SharedPreferences shared = HIMPreference.getPreferenceInstance(this);
			SharedPreferences.Editor editor = shared.edit();
			editor.putInt("pref_sync_time", mode);
			editor.commit();
			HIMPreference.changedPreference(shared, "pref_sync_time");
		} catch (Exception e) {
			Glog.e("HIMSettingsSyncTime.setSyncTimeSettingValue: " + e);
		}
	}

	int getSyncTimeSettingValue() {
		HIMPreference pref = HIMPreference.getStaticInstance(this);
		return pref.getSyncTime();
	}

	long getSyncTimeValueAtTime() {
		HIMPreference pref = HIMPreference.getStaticInstance(this);
		return pref.getSyncTimeAtTime();
	}

	long getSyncTimeValuePeriod() {
		HIMPreference pref = HIMPreference.getStaticInstance(this);
		return pref.getSyncTimePeriod();
	}

	void setSyncTimeValues() {
		try {
			Date date = HIME.setTime(mTimePickerAtTime);
			SharedPreferences shared = HIMPreference.getPreferenceInstance(this);
			SharedPreferences.Editor editor = shared.edit();
			editor.putLong("pref_sync_time_at_time", date.getTime());

			date = HIME.setTime(mTimePickerPeriod);
			Calendar calendar = GregorianCalendar.getInstance();
			calendar.setTime(date);
			
				// The period is turned into minutes and then milliseconds. 1 hour 30 minutes gives
				// 60*1+30 = 90 minutes, stored as 90*60*1000 = 5,400,000, the value
				// onListItemClicked splits back.
				long time = 60 * calendar.get(Calendar.HOUR_OF_DAY)
						+ calendar.get(Calendar.MINUTE);
				editor.putLong("pref_sync_time_period", time * 60 * 1000);


			editor.commit();
			// Both time keys are written in one commit, and the change is signalled with the key
			// "pref_sync_time".
			HIMPreference.changedPreference(shared, "pref_sync_time");
		} catch (Exception e) {
			Glog.e("HIMSettingsSyncTime.setSyncTimeValues: " + e);
		}
	}

	void setSyncTimeVisibility(int atTime, int period) {
		mTimePickerAtTime.setVisibility(atTime);
		mTimePickerPeriod.setVisibility(period);

		// The button is shown whenever either picker is visible, since its click only saves picker
		// values and closes the screen.
		if (atTime == View.VISIBLE || period == View.VISIBLE) {
			mButton.setVisibility(View.VISIBLE);
		} else {
			mButton.setVisibility(View.GONE);
		}
	}
}
