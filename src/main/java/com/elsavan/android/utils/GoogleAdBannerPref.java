/*
 * Mirrors the list variant as a plain app-compat activity, with the same themed layout, up arrow
 * and GoogleAdBanner setup, but without naming a list view to a base class.
 */
package com.elsavan.android.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.elsavan.android.hime.R;

public class GoogleAdBannerPref extends AppCompatActivity {
	private AdView mAdView;
	private GoogleAdBanner mGoogleAdBanner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that views and the action bar are built with
		// it.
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
				// Treats the up arrow as back; finishing returns to whichever screen started this
				// one.
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
