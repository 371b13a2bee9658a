/*
 * Loads native ads for its subclasses and binds them into views. loadNativeAd and
 * loadSecondNativeAd return early without Play Services, before AdManager is initialized, or for a
 * VIP user; otherwise each requests an ad that arrives in replaceNativeAd or
 * replaceSharedNativeAd. Those store it in the instance field nativeAd or the static
 * CallMasterActivity.sharedNativeAd, destroy the ad it replaces, and pass it to the subclass's
 * onNativeAdLoaded, which can draw it with populateAdView. Two-digit formatting and keyboard
 * hiding are small shared helpers.
 */
package com.dalmevia.callmaster;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import org.tinylog.Logger;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dalmevia.callmaster.util.AdManager;

import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Ad from the latest loadNativeAd; null until one arrives. Owned by this activity and
     * destroyed in onDestroy or when replaced.
     */
    protected UnifiedNativeAd nativeAd;

    @Override
    public void onDestroy() {
        // Release the loaded ad before the activity goes away. A later load frees its ad in
        // replaceNativeAd.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }


    /**
     * Called on each ad kept by replaceNativeAd or replaceSharedNativeAd, with the field already
     * holding it, so a subclass can compare identity to tell which load delivered it.
     */
    protected abstract void onNativeAdLoaded(UnifiedNativeAd nativeAd);

    /**
     * Zero-pads to at least two digits, with Locale.US fixing ASCII digits: 7 gives "07", 42 gives
     * "42", 123 stays "123", and -5 stays "-5" because it already fills the width.
     */
    public static String formatTwoDigits(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    /**
     * Only ConnectionResult.SUCCESS counts; any other status, such as an update being required,
     * makes both ad loaders skip their request.
     */
    private boolean isPlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
                == ConnectionResult.SUCCESS;
    }

    /**
     * The previous ad is destroyed before the field is overwritten, so at most one per-activity ad
     * is alive. The field is set before the callback so the identity check in onNativeAdLoaded
     * matches. An ad that arrives after onDestroy is destroyed at once and not kept.
     */
    private void replaceNativeAd(UnifiedNativeAd unifiedNativeAd) {
        if (isDestroyed()) {
            unifiedNativeAd.destroy();
            return;
        }
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        nativeAd = unifiedNativeAd;
        onNativeAdLoaded(nativeAd);
    }

    /**
     * Same flow as replaceNativeAd, but the slot is the static CallMasterActivity.sharedNativeAd,
     * so the ad replaced may have come from another instance's loadSecondNativeAd, while the
     * callback runs on this instance.
     */
    private void replaceSharedNativeAd(UnifiedNativeAd unifiedNativeAd) {
        if (isDestroyed()) {
            unifiedNativeAd.destroy();
            return;
        }
        if (CallMasterActivity.sharedNativeAd != null) {
            CallMasterActivity.sharedNativeAd.destroy();
        }
        CallMasterActivity.sharedNativeAd = unifiedNativeAd;
        onNativeAdLoaded(CallMasterActivity.sharedNativeAd);
    }


    /**
     * Registers each asset view before reading it back through the getters. Headline, body and
     * call-to-action views are cast to TextView without null checks, so the layout must contain
     * them; icon and star views are optional. Missing body or call-to-action text makes the view
     * INVISIBLE, keeping its space, while a missing icon or rating uses GONE.
     */
    public static void populateAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView) {
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));

        ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());

        if (unifiedNativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(unifiedNativeAd.getBody());
        }

        if (unifiedNativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((TextView) adView.getCallToActionView())
                    .setText(unifiedNativeAd.getCallToAction());
        }


        adView.setNativeAd(unifiedNativeAd);

        if (adView.getIconView() != null) {
            NativeAd.Image icon = unifiedNativeAd.getIcon();
            if (icon == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }
        }

        if (adView.getStarRatingView() != null) {
            if (unifiedNativeAd.getStarRating() == null) {
                adView.getStarRatingView().setVisibility(View.GONE);
            } else {
            // A rating is shown only when above zero: 4.5 sets the bar to 4.5, while 0 hides it
            // just like a null rating.
            float stars = unifiedNativeAd.getStarRating().floatValue();
                if ( stars > 0.0f) {
                    ((RatingBar) adView.getStarRatingView()).setRating(stars);
                    adView.getStarRatingView().setVisibility(View.VISIBLE);
                } else {
                    adView.getStarRatingView().setVisibility(View.GONE);
                }
            }
        }
    }

    public void hideKeyboard() {
        // Check if no view has focus:
        View view = getCurrentFocus();
        // With nothing focused there is no window token to pass, so the call only logs.
        if (view == null) {
            Logger.warn("hideKeyboard() > currentFocusedView is null");
            return;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void loadNativeAd(@StringRes int native_ad) {
        // Guards run in order: Play Services, AdManager initialization, VIP status; any failure
        // returns without a request or callback.
        if (!isPlayServicesAvailable()) {
            return;
        }

        if (!AdManager.getInstance().isInitialized()) {
            return;
        }

        if (AdManager.getInstance().isVip()) {
            return;
        }

        // Video ads start muted. Each call builds a fresh loader, so overlapping calls may both
        // deliver, and replaceNativeAd keeps whichever arrives last.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
        // The ad unit id is read from the given string resource; the listener below only logs, so
        // a failed load leaves nativeAd as it was.
        AdLoader adLoader = new AdLoader.Builder(this, getString(native_ad))
                .forUnifiedNativeAd(this::replaceNativeAd)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Logger.error("[AdMob Mediation] Native onAdFailedToLoad " + errorCode);
                    }

                    @Override
                    public void onAdLoaded() {
                        Logger.info("[AdMob Mediation] Native onAdLoaded");
                    }

                    @Override
                    public void onAdImpression() {
                        Logger.info("[AdMob Mediation] Native onAdImpression");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        Logger.info("[AdMob Mediation] Native onAdLeftApplication");
                    }
                })
                .withNativeAdOptions(adOptions)
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Same guards and options as loadNativeAd; only the delivery target, replaceSharedNativeAd,
     * and the log tag differ.
     */
    public void loadSecondNativeAd(@StringRes int native_ad) {
        if (!isPlayServicesAvailable()) {
            return;
        }

        if (!AdManager.getInstance().isInitialized()) {
            return;
        }

        if (AdManager.getInstance().isVip()) {
            return;
        }

        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
        // A loaded ad replaces and destroys the static shared ad rather than this activity's
        // nativeAd.
        AdLoader adLoader = new AdLoader.Builder(this, getString(native_ad))
                .forUnifiedNativeAd(this::replaceSharedNativeAd)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Logger.error("[AdMob Mediation] Native Second onAdFailedToLoad " + errorCode);
                    }

                    @Override
                    public void onAdLoaded() {
                        Logger.info("[AdMob Mediation] Native Second onAdLoaded");
                    }

                    @Override
                    public void onAdImpression() {
                        Logger.info("[AdMob Mediation] Native Second onAdImpression");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        Logger.info("[AdMob Mediation] Native Second onAdLeftApplication");
                    }
                })
                .withNativeAdOptions(adOptions)
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }
}
