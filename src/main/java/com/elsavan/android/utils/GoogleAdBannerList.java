/*
 * Hosts a list screen that also shows a banner ad. It sets the app theme before the superclass
 * creates the activity, inflates a layout holding the list and the ad view, and enables the up
 * arrow. It then hands itself to GoogleAdBanner, which finds the ad view by id. Pressing the up
 * arrow finishes the screen.
 */
package com.elsavan.android.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.elsavan.android.hime.R;

public class GoogleAdBannerList extends AppCompatListActivity {
	private AdView mAdView;
	private GoogleAdBanner mGoogleAdBanner;

	@Override
	protected int getListViewId() {
		// Tells the base class which view in the inflated layout is the list.
		return android.R.id.list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.google_ad_listview);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mGoogleAdBanner = new GoogleAdBanner(this);
	}

	@Override
	public View onCreateView(View parent, String name, Context context,
							 AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
