package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

/**
 * Stand-in for the Google Mobile Ads SDK's unified native ad: the texts of one test ad, with no
 * icon and no rating. A click on its call to action reports onAdLeftApplication to the loader's
 * AdListener until the ad is destroyed.
 */
public class UnifiedNativeAd extends NativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;
    private AdListener adListener;

    public UnifiedNativeAd(String headline, String body, String callToAction, AdListener adListener) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.adListener = adListener;
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public NativeAd.Image getIcon() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public void destroy() {
        adListener = null;
    }

    void onCallToActionClicked() {
        if (adListener != null) {
            adListener.onAdLeftApplication();
        }
    }
}
