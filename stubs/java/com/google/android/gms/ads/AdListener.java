package com.google.android.gms.ads;

/**
 * Stand-in for Google's ad listener (no ad network here, so no ad is ever loaded).
 */
public abstract class AdListener {

	public void onAdLoaded() {
	}
}
