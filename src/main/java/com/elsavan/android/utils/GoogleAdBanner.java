package com.elsavan.android.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.elsavan.android.hime.HIMEManager;
import com.elsavan.android.hime.R;

/**
 * Loads a banner into the activity's ad_view unless the user is subscribed, in which case the view
 * is hidden.
 */
public class GoogleAdBanner {
	private AdView mAdView;

	public GoogleAdBanner(Activity activity) {
		// The activity layout must contain R.id.ad_view, or the calls below fail on null.
		mAdView = (AdView) activity.findViewById(R.id.ad_view);

		if(!HIMEManager.getInstance(activity).isSubscribed()) {
			AdRequest adRequest = new AdRequest.Builder()
					.build();
			mAdView.loadAd(adRequest);
			// These callbacks only log; none of them changes the view.
			mAdView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// Code to be executed when an ad finishes loading.
					Glog.i("an ad finishes loading");
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					// Code to be executed when an ad request fails.
					Glog.i("an ad request fails.");
				}

				@Override
				public void onAdOpened() {
					// Code to be executed when an ad opens an overlay that
					// covers the screen.
					Glog.i("an ad opens an overlay that covers the screen.");
				}

				@Override
				public void onAdClicked() {
					// Code to be executed when the user clicks on an ad.
					Glog.i("the user clicks on an ad.");
				}

				@Override
				public void onAdLeftApplication() {
					// Code to be executed when the user has left the app.
					Glog.i("the user has left the app.");
				}

				@Override
				public void onAdClosed() {
					// Code to be executed when when the user is about to return
					// to the app after tapping on an ad.
					Glog.i("the user is about to return to the app after tapping on an ad.");
				}
			});
		} else {
			mAdView.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts the ads SDK; the completion callback is empty, so nothing waits for it.
	 */
	public static void init(Activity activity) {
		MobileAds.initialize(activity, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});
	}

	/**
	 * The banner returned is not attached to any layout; loadAd adds it.
	 */
	public static AdView createAdView(Activity activity) {
		AdView adView = new AdView(activity);
		adView.setAdUnitId(activity.getResources().getString(R.string.ad_banner_unit_id));
		adView.setAdSize(AdSize.SMART_BANNER);
		return adView;
	}

	/**
	 * Needs a list with android.R.id.list whose third parent is a ViewGroup; the banner is
	 * appended as that group's last child.
	 */
	public static void loadAd(Activity activity, AdView adView) {
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		adView.loadAd(adRequest);
		ListView listView = activity.findViewById(android.R.id.list);
		ViewParent parent = listView.getParent().getParent().getParent();
		ViewGroup rootView = (ViewGroup) parent;
		rootView.addView(adView);
	}
}
