/*
 * Each setter only stores its view. setNativeAd wires the click on whichever call-to-action view
 * is set at that moment, so a call-to-action view set afterwards is not wired.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Mobile Ads SDK's native ad view: a FrameLayout that holds the views of
 * the ad's assets. setNativeAd ties a click on the call-to-action view to the ad.
 */
public class UnifiedNativeAdView extends FrameLayout {
    private MediaView mediaView;
    private View iconView;
    private View starRatingView;
    private View headlineView;
    private View bodyView;
    private View callToActionView;

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaView(MediaView mediaView) {
        this.mediaView = mediaView;
    }

    public void setIconView(View iconView) {
        this.iconView = iconView;
    }

    public View getIconView() {
        return iconView;
    }

    public void setStarRatingView(View starRatingView) {
        this.starRatingView = starRatingView;
    }

    public View getStarRatingView() {
        return starRatingView;
    }

    public void setHeadlineView(View headlineView) {
        this.headlineView = headlineView;
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setBodyView(View bodyView) {
        this.bodyView = bodyView;
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setCallToActionView(View callToActionView) {
        this.callToActionView = callToActionView;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setNativeAd(UnifiedNativeAd ad) {
        if (callToActionView != null) {
            callToActionView.setOnClickListener(view -> ad.onCallToActionClicked());
        }
    }
}
