package com.dalmevia.callmaster.event;

/**
 * Posted when CallMasterActivity.sharedNativeAd has loaded, so that other screens can show it.
 */
public class NativeAdReadyEvent {
}
