package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google's interstitial ad: there is no ad network here, so nothing loads and
 * nothing is shown.
 */
public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
	}

	public void loadAd(AdRequest adRequest) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
