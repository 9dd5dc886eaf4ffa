/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the classes
 * and members the app calls. No ad is ever requested or shown.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdOpened() {}

    public void onAdClicked() {}

    public void onAdLeftApplication() {}

    public void onAdClosed() {}
}
