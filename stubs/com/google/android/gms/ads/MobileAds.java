package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK entry point. The SDK is not rebuilt here: this stand-in
 * has nothing to set up, and AdLoader serves its test ads without it.
 */
public class MobileAds {
    public static void initialize(Context context) {
    }
}
