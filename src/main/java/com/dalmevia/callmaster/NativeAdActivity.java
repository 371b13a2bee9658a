/*
 * Shows the cached native ad from CallMasterService.nativeAd in a non-cancelable dialog over this
 * activity, and closes both when the ad's close button is tapped or an AdCloseEvent arrives. The
 * dialog lives in a static field, so every instance shares it. onCreate builds and shows it, and
 * onDestroy drops it once it is no longer showing. Events reach the activity only between onStart
 * and onStop.
 */
package com.dalmevia.callmaster;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.dalmevia.callmaster.service.CallMasterService;
import com.dalmevia.callmaster.event.AdCloseEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NativeAdActivity extends Activity {
    /**
     * Static, so a later instance sees an earlier one's dialog and skips showing another while
     * that one is visible.
     */
    private static AlertDialog adDialog;

    @SuppressLint("InflateParams")
    private void showAd(Context context) {
        // No context, no cached ad, or a dialog already on screen: nothing is built.
        if (context == null || null == CallMasterService.nativeAd
                || (adDialog != null && adDialog.isShowing()))
            return;

        View view = LayoutInflater.from(context).inflate(R.layout.item_native_medium, null);
        adDialog = new AlertDialog.Builder(context, R.style.NativeMediumAdStyle)
                .setView(view)
                .setCancelable(false)
                .create();

        UnifiedNativeAdView nativeAdView = view.findViewById(R.id.native_ad);
        if (nativeAdView != null)
            BaseActivity.populateAdView(CallMasterService.nativeAd, nativeAdView);

        View closeButton = view.findViewById(R.id.ad_close);
        if (closeButton != null)
            closeButton.setOnClickListener(this::onCloseClick);

        adDialog.show();
        // The width is applied after show(); with no window the dialog still shows, at its default
        // size.
        Window window = adDialog.getWindow();
        if (window == null)
            return;
        window.setLayout((int) context.getResources().getDimension(R.dimen.native_ad_width), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void dismissAd() {
        // If no dialog was ever built, nothing happens and the activity stays open.
        if (adDialog == null) return;
        adDialog.dismiss();
        // The activity only hosts the dialog, so it finishes along with it.
        finish();
    }

    private void onCloseClick(View view) {
        dismissAd();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showAd(this);
    }

    @Override
    protected void onDestroy() {
        // A dismissed dialog is let go, so the static field keeps no finished screen.
        if (adDialog != null && !adDialog.isShowing())
            adDialog = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AdCloseEvent event) {
        dismissAd();
    }
}
