/*
 * Sets up process-wide services once at application start: the Prefs store named "Preferences"
 * used by the activities, the Mobile Ads SDK, then the AdManager singleton the ad loaders check.
 */
package com.dalmevia.callmaster;

import com.pixplicity.easyprefs.library.Prefs;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.dalmevia.callmaster.util.AdManager;

public class CallMasterApp extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        new Prefs.Builder()
                .setContext(this)
                .setPrefsName("Preferences")
                .build();

        MobileAds.initialize(this);

        AdManager.getInstance().init(this);
    }
}
