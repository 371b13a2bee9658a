package com.dalmevia.callmaster;

import lib.prefs.store.Prefs;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.dalmevia.callmaster.util.AdManager;

public class CallMasterApp extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        // Preferences are built before AdManager and any screen that reads Prefs.
        Prefs preferences = new Prefs(this);
        preferences.setName("Preferences");
        preferences.build();

        // The ads SDK is initialized at startup, before any activity requests a native ad.
        MobileAds.initialize(this);

        AdManager.getInstance().init(this);
    }
}
