/*
 * Foreground service that keeps a CallReceiver registered while the call feature is active.
 * startCallMaster stops any running instance, starts the service with the number to watch and
 * preloads a native ad into the static nativeAd. onStartCommand then registers the receiver and
 * shows a persistent notification whose tap sends an exit action back to the service.
 * stopCallMaster opens NativeAdActivity and stops the service, and onDestroy unregisters the
 * receiver and removes its phone-state listener.
 */
package com.dalmevia.callmaster.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.dalmevia.callmaster.NativeAdActivity;
import com.dalmevia.callmaster.R;
import com.dalmevia.callmaster.event.AdCloseEvent;
import com.dalmevia.callmaster.receiver.CallReceiver;
import com.dalmevia.callmaster.util.AdManager;

import org.greenrobot.eventbus.EventBus;

import org.tinylog.Logger;

public class CallMasterService extends Service {

    private static final String channelId = CallMasterService.class.getSimpleName();
    /**
     * Public and static, so the loaded ad outlives the service instance that requested it.
     */
    public static UnifiedNativeAd nativeAd;
    private CallReceiver callReceiver;

    private static void loadNativeAd(final Context context, @StringRes int resId) {
        final AdManager adManager = AdManager.getInstance();
        // No request only when the user is ad-free and that status is verified; if either check
        // fails an ad is still loaded.
        if (adManager.isAdFree() && adManager.isAdFreeVerified()) {
            return;
        }
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();
        AdLoader adLoader = new AdLoader.Builder(context, context.getString(resId))
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                        // The previous ad is destroyed before being replaced, so only one loaded
                        // ad is held at a time.
                        if (nativeAd != null) {
                            nativeAd.destroy();
                        }
                        nativeAd = ad;
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Logger.error("[AdMob Mediation] Native Medium onAdFailedToLoad " + errorCode);
                    }

                    @Override
                    public void onAdImpression() {
                        Logger.debug("[AdMob Mediation] Native Medium onAdImpression");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        Logger.debug("[AdMob Mediation] Native Medium onAdLeftApplication");
                        // Posts AdCloseEvent on the default EventBus when a click on the ad takes
                        // the user out of the app.
                        EventBus.getDefault().post(new AdCloseEvent());
                    }

                    @Override
                    public void onAdLoaded() {
                        Logger.debug("[AdMob Mediation] Native Medium onAdLoaded");
                    }
                })
                .withNativeAdOptions(adOptions)
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private void showForegroundNotification() {
        String title = getString(R.string.notification_service_title);
        String content = getString(R.string.notification_service_content);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setDescription(title);
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        // Allow to stop from the notification bar
        Intent stopMasterIntent = new Intent(this, CallMasterService.class);
        // The tap brings this action into onStartCommand, which takes the stop path.
        stopMasterIntent.setAction("action_exit");
        PendingIntent pendingIntent =
                PendingIntent.getService(this, 0, stopMasterIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_call_inside)
                .build();
        // startForegroundService requires this call soon after the start, so it runs on every
        // start command that does not exit.
        startForeground(5566, notification);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // && binds tighter than ||, so the stop path runs for a null intent or an intent whose
        // action is action_exit. A START_STICKY restart by the system with no pending start
        // delivers a null intent, so a restarted service shuts itself down.
        if (intent == null || intent.getAction() != null &&
                !TextUtils.isEmpty(intent.getAction()) &&
                intent.getAction().equals("action_exit")) {
            stopCallMaster(this);
            return START_STICKY;
        }
        String callingNumber = intent.getStringExtra("calling_number");
        // Register receiver to track call events
        registerCallReceiver(callingNumber);
        // Show that service is running
        showForegroundNotification();

        return START_STICKY;
    }

    private void registerCallReceiver(String callingNumber) {
        // Only the first start on an instance registers; later starts on the same instance keep
        // the first number.
        if (callReceiver == null) {
            callReceiver = new CallReceiver(callingNumber);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
            // PHONE_STATE makes the receiver set up its own telephony listener; NEW_OUTGOING_CALL
            // is delivered but does nothing there.
            intentFilter.addAction("android.intent.action.PHONE_STATE");
            registerReceiver(callReceiver, intentFilter);
        }
    }

    private void unregisterCallReceiver() {
        if (callReceiver != null) {
            unregisterReceiver(callReceiver);
            // Unregistering the receiver alone would leave the telephony listener delivering call
            // states, so it is removed as well.
            callReceiver.stopListening(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterCallReceiver();
    }

    public static void startCallMaster(Context context, String callingNumber) {
        // Stops any running instance with false, so restarting does not open the ad screen.
        stopCallMasterService(context, false);
        Intent intent = new Intent(context, CallMasterService.class);
        intent.putExtra("calling_number", callingNumber);
        ContextCompat.startForegroundService(context, intent);
        // The ad loads alongside the service start, and its result lands in nativeAd.
        loadNativeAd(context, R.string.ad_native);
    }

    public static void stopCallMaster(Context context) {
        stopCallMasterService(context, true);
    }

    public static void stopCallMasterService(Context context, boolean isShowNativeAd) {
        if (isShowNativeAd) {
            Intent adIntent = new Intent(context, NativeAdActivity.class);
            // NEW_TASK is required because the context here need not be an activity.
            adIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(adIntent);
        }
        context.stopService(new Intent(context, CallMasterService.class));
    }
}
