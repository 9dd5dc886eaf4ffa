/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the classes
 * and members the app calls. No ad is ever requested or shown.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {}
}
