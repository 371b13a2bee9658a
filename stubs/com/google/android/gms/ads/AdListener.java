package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's ad listener. Each callback does nothing unless
 * overridden.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdImpression() {
    }

    public void onAdLeftApplication() {
    }
}
