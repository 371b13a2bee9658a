/*
 * Reacts to call-lifecycle hooks with three features driven by saved preferences: a blinking torch
 * while an incoming call rings, a popup window with hangup and redial countdowns, and a reminder
 * that vibrates, plays a sound and posts a notification after a set time. Preferences are reread
 * into instance fields through loadSettings on every state change, before the hook that uses them.
 * The static flags popupShowing, reminderRunning and flashlightOn keep each feature from starting
 * twice, and popupShowing is also cleared by the popup service. The number to show and redial is
 * fixed when the receiver is built.
 */
package com.dalmevia.callmaster.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dalmevia.callmaster.R;
import com.dalmevia.callmaster.service.CallMasterService;
import com.dalmevia.callmaster.service.CallPopupWindowService;
import com.dalmevia.callmaster.util.ToastHelper;

import java.util.Date;

import com.pixplicity.easyprefs.library.Prefs;
import org.tinylog.Logger;

public class CallReceiver extends CallMasterReceiver {

    private static final String TAG = CallReceiver.class.getSimpleName();

    /**
     * CallPopupWindowService clears this when a hangup leads to a redial, so the end of the
     * hung-up call does not close the popup.
     */
    public static boolean popupShowing = false;
    /**
     * Stays true after the reminder fires, so a reminder goes off at most once until
     * stopPopupAndReminder clears it.
     */
    public static boolean reminderRunning = false;
    public static boolean flashlightOn = false;

    // Preferences
    private boolean hangupSwitch;
    private boolean redialSwitch;
    private boolean reminderSwitch;
    private boolean vibratingReminderSwitch;
    private boolean soundReminderSwitch;
    private boolean flashlightSwitch;
    private int hangupMinute;
    private int hangupSecond;
    private int redialMinute;
    private int redialSecond;
    private int reminderMinute;
    private int reminderSecond;
    private int flashFrequency;
    private int flashTimes;

    // Timers
    private ReminderTimer reminderTimer;
    private FlashTimer flashTimer;

    // Camera/Flash
    private Camera camera;

    // Number passed on to the popup window
    private String callingNumber;

    public CallReceiver(String callingNumber) {
        this.callingNumber = callingNumber;
    }

    /**
     * Preferences must be loaded before any getter is read. The values are read through
     * Prefs's static getters after the builder loads the "Preferences" file.
     */
    private void loadPreferences(Context context) {
        new Prefs.Builder()
                .setContext(context)
                .setPrefsName("Preferences")
                .build();

        // Missing keys read as false or 0, so with nothing saved every feature stays off and all
        // times are zero.
        hangupSwitch = Prefs.getBoolean("hangup_switch", false);
        redialSwitch = Prefs.getBoolean("redial_switch", false);
        reminderSwitch = Prefs.getBoolean("reminder_switch", false);
        vibratingReminderSwitch = Prefs.getBoolean("vibrating_reminder_switch", false);
        soundReminderSwitch = Prefs.getBoolean("sound_reminder_switch", false);
        flashlightSwitch = Prefs.getBoolean("flashlight_switch", false);

        hangupMinute = Prefs.getInt("hangup_minute", 0);
        hangupSecond = Prefs.getInt("hangup_second", 0);
        redialMinute = Prefs.getInt("redial_minute", 0);
        redialSecond = Prefs.getInt("redial_second", 0);
        reminderMinute = Prefs.getInt("reminder_minute", 0);
        reminderSecond = Prefs.getInt("reminder_second", 0);
        flashFrequency = Prefs.getInt("flash_frequency", 0);
        flashTimes = Prefs.getInt("flash_times", 0);
    }

    private void startFlashlight(Context context) {
        // Returns early while the torch is already blinking or when the user turned the feature
        // off.
        if (flashlightOn || !flashlightSwitch) {
            return;
        }

        flashlightOn = true;

        final PackageManager packageManager = context.getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            ToastHelper.show(context, "Device doesn't have camera!");
            return;
        }

        Logger.info("Flashlight is turned on!");
        // Blinks for up to 100 seconds, one toggle per flashFrequency ms; FlashTimer stops earlier
        // once flashTimes is reached, or restarts for the unlimited count.
        flashTimer = new FlashTimer(100000L);
        flashTimer.start();
    }

    private void stopFlashlight() {
        if (!flashlightOn) {
            return;
        }

        flashlightOn = false;

        // Cancelling stops further toggles; the camera is released below only if the torch was lit
        // at that moment, since the off toggle already releases it.
        if (flashTimer != null) {
            flashTimer.cancel();
        }

        if (camera != null) {
            Logger.info("Flashlight is turned off!");
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPopupAndReminder(Context context, int callState) {
        // The popup needs the hangup feature; redial settings are only passed along, so redial
        // alone shows nothing.
        if (hangupSwitch && !popupShowing) {
            popupShowing = true;
            CallPopupWindowService.startPopup(context,
                    callingNumber,
                    hangupSwitch,
                    redialSwitch,
                    hangupMinute,
                    hangupSecond,
                    redialMinute,
                    redialSecond);
        }
        if (reminderSwitch && !reminderRunning) {
            reminderRunning = true;

            reminderTimer = new ReminderTimer(context);
            reminderTimer.start();
        }
    }

    private void stopPopupAndReminder(Context context) {
        if (popupShowing) {
            popupShowing = false;
            // stopCallMaster opens the ad activity and stops CallMasterService, whose teardown
            // unregisters this receiver, so no further call events arrive.
            CallPopupWindowService.stopPopup(context);
            CallMasterService.stopCallMaster(context);
        }
        if (reminderRunning) {
            reminderRunning = false;
            if (reminderTimer != null) {
                reminderTimer.cancel();
            }
        }
    }

    @Override
    protected void loadSettings(Context ctx)
    {
        loadPreferences(ctx);
    }

    @Override
    protected void onIncomingCallStarted(Context ctx, Date start) {
        Logger.info("onIncomingCallStarted");
        startFlashlight(ctx);
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, Date startTime, Date endTime) {
        Logger.info("onOutgoingCallEnded");
        // An outgoing call has no torch, so only the popup and reminder are stopped.
        stopPopupAndReminder(ctx);
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, Date startTime, Date endTime) {
        Logger.info("onIncomingCallEnded");
        stopFlashlight();
        stopPopupAndReminder(ctx);
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, Date start) {
        Logger.info("onOutgoingCallStarted");
        // Popup and reminder start only for outgoing and answered calls, never while ringing.
        startPopupAndReminder(ctx, 0);
    }

    @Override
    protected void onIncomingCallAnswered(Context ctx, Date start) {
        Logger.info("onIncomingCallAnswered");
        // Not called for outgoing calls. The torch only flashes while ringing.
        stopFlashlight();
        startPopupAndReminder(ctx, 1);
    }

    @Override
    protected void onIncomingCallMissed(Context ctx, Date start) {
        Logger.info("onIncomingCallMissed");
        stopFlashlight();
        stopPopupAndReminder(ctx);
    }

    class ReminderTimer extends CountDownTimer {

        private final Context context;

        public ReminderTimer(Context context) {
            // Length is the reminder time plus one second, e.g. 1 min 30 s gives 91000 ms; the
            // 1000 ms ticks do nothing, only onFinish acts. The reminder values are read when the
            // timer is built.
            super((reminderMinute * 60 + reminderSecond + 1) * 1000L, 1000L);
            this.context = context;
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            if (context == null) {
                return;
            }

            // A single one-second vibration.
            if (vibratingReminderSwitch) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(1000L);
            }

            if (soundReminderSwitch) {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // MediaPlayer.create returns null when the sound cannot be prepared; otherwise the
                // player releases itself when playback completes.
                MediaPlayer mp = MediaPlayer.create(context, uri);
                if (mp != null) {
                    mp.setOnCompletionListener(MediaPlayer::release);
                    mp.start();
                }
            }

            // Notification bar
            String title = context.getString(R.string.notification_service_title);
            // The message uses the values loaded at finish time, which the last loadSettings call
            // set.
            String content = context.getResources().getString(R.string.notification_message, reminderMinute, reminderSecond);
            // Notification channels exist only from Android O; the channel id is TAG, which the
            // builder below also uses.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        TAG,
                        context.getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_LOW
                        );
                notificationChannel.setDescription(title);
                final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
            Notification notification = new NotificationCompat.Builder(context, TAG)
                    .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    .setContentTitle(title)
                    .setContentText(content)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setSmallIcon(R.drawable.ic_call_inside)
                    .build();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification);
        }
    }

    class FlashTimer extends CountDownTimer {

        private boolean toggleOn = false;
        private int blinkCount = 0;

        public FlashTimer(long duration) {
            // flashFrequency is the tick interval in ms and each tick flips the torch once, so one
            // full blink takes two intervals.
            super(duration, CallReceiver.this.flashFrequency);
        }

        @Override
        public void onTick(long l) {
            try {
                // A flash count of 41 means flashing without limit
                if (blinkCount >= flashTimes && flashTimes != 41) {
                    stopFlashlight();
                } else if (!toggleOn) {
                    toggleOn = true;
                    ++blinkCount;
                    if (camera == null) { // check for null to be sure
                        // Opening the camera and starting preview in torch mode lights the flash;
                        // at most one Camera is held at a time.
                        camera = Camera.open();
                        Camera.Parameters p = camera.getParameters();
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(p);
                        camera.startPreview();
                    }
                } else {
                    toggleOn = false;
                    if (camera != null) { // check for null to be sure
                        // Releasing the camera turns the torch off and frees it for other apps.
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                    }
                }
            } catch (Exception ex) {
                // A camera failure, such as Camera.open throwing while the camera is in use, is
                // printed and a later on toggle tries again.
                ex.printStackTrace();
            }
        }

        @Override
        public void onFinish() {
            if (flashTimes == 41) {
                // For the unlimited count the same timer restarts after each 100 seconds, so
                // blinking goes on until stopFlashlight cancels it.
                flashTimer.start();
            }
        }
    }
}
