package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Stand-in for the Google Mobile Ads SDK's native ad loader. No ad network is reached: a load
 * delivers one plain test ad whose texts name the ad unit, posted to the main looper as a real
 * load arrives later, first to the loaded-listener and then to onAdLoaded.
 */
public class AdLoader {
    private final String adUnitId;
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener loadedListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        loadedListener = builder.loadedListener;
        adListener = builder.adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            UnifiedNativeAd ad = new UnifiedNativeAd("Test ad " + adUnitId,
                    "A test ad served for the ad unit " + adUnitId, "Open", adListener);
            if (loadedListener != null) {
                loadedListener.onUnifiedNativeAdLoaded(ad);
            }
            adListener.onAdLoaded();
        });
    }

    public static class Builder {
        private final String adUnitId;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener loadedListener;
        private AdListener adListener = new AdListener() {
        };

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            loadedListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
