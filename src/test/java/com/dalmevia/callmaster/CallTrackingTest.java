/*
 * Robolectric tests that drive CallMasterService and CallPopupWindowService the way a real call
 * would. A test writes settings to the shared preferences, starts tracking with track, moves the
 * phone through ringing, off-hook and idle with phoneState, and moves time forward with wait,
 * which runs every delayed main-looper task that falls due. A shadowed TelecomManager counts
 * hang-ups so the popup's timers can be checked without a real call. Popup tests start
 * CallPopupWindowService through its static startPopup and read its rows from the newest view in
 * the window manager. After each test, endTheCall returns the phone to idle and destroys any
 * service that is still tracking.
 */
package com.dalmevia.callmaster;

import static com.dalmevia.callmaster.Screens.idle;
import static com.dalmevia.callmaster.Screens.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalmevia.callmaster.receiver.CallReceiver;
import com.dalmevia.callmaster.service.CallMasterService;
import com.dalmevia.callmaster.service.CallPopupWindowService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallTrackingTest.CountingTelecomManager.class)
public class CallTrackingTest {
    /** Counts the calls ended through TelecomManager. */
    @Implements(TelecomManager.class)
    public static class CountingTelecomManager extends ShadowTelecomManager {
        /**
         * Static, so it can be read through the class from any test; startTracking resets it,
         * because otherwise hang-ups from an earlier test in the same class would still be
         * counted.
         */
        static int endedCalls;

        @Implementation
        @Override
        public boolean endCall() {
            endedCalls++;
            return true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null when the test is not tracking a call, or when it has already destroyed the service
     * itself; endTheCall then skips its cleanup.
     */
    private ServiceController<CallMasterService> service;

    @Before
    public void startTracking() {
        // Set before any service is built, so the timers the services create read this Robolectric
        // property.
        System.setProperty("robolectric.useRealCountDownTimer", "true");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The counter is static and outlives each test, so it starts again from zero here.
        CountingTelecomManager.endedCalls = 0;
    }

    @After
    public void endTheCall() {
        // The phone goes idle before destroy so the service can handle the end of the call while
        // its receiver is still listening.
        if (service != null) {
            phoneState(TelephonyManager.CALL_STATE_IDLE);
            service.destroy();
        }
    }

    private void track(String number) {
        Intent intent = new Intent(app, CallMasterService.class).putExtra("calling_number", number);
        // buildService hands the intent straight to onStartCommand with start id 1 and records no
        // startService call, so getNextStartedService later returns only what the service itself
        // starts.
        service = Robolectric.buildService(CallMasterService.class, intent).create().startCommand(0, 1);
    }

    private void phoneState(int state) {
        // The shadow's call state is set before the broadcast, so a receiver that reads
        // TelephonyManager while handling the broadcast sees the new state.
        shadowOf(service.get().getSystemService(TelephonyManager.class)).setCallState(state, "5550000");
        // The broadcast is queued on the main looper; idle then delivers it and runs any work it
        // posts, so the following assertions see the result.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        idle();
    }

    private static void wait(int millis) {
        // Moves the looper clock forward by millis and runs each task that becomes due on the way,
        // in time order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void ringingFlashesTheTorchForTheSetCountOrWithoutLimit() {
        // The torch flashes every 100 ms for 2 flashes; 41 is later treated as the top value,
        // which SettingsActivityTest shows as the max label.
        prefs().edit().putBoolean("flashlight_switch", true).putInt("flash_frequency", 100).putInt("flash_times", 2).commit();
        track("5551234");
        phoneState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(CallReceiver.flashlightOn);
        wait(1000);
        // One second is far longer than 2 flashes at 100 ms, so the flashing must have ended with
        // the torch off.
        assertFalse(CallReceiver.flashlightOn);
        phoneState(TelephonyManager.CALL_STATE_IDLE);

        prefs().edit().putInt("flash_times", 41).commit();
        phoneState(TelephonyManager.CALL_STATE_RINGING);
        wait(5000);
        // After 5 s at 100 ms the torch is still expected to be lit, so a count of 41 has not
        // stopped the flashing.
        assertTrue(CallReceiver.flashlightOn);
        phoneState(TelephonyManager.CALL_STATE_IDLE);
        // The call going idle turns the torch off even though flashing has no limit.
        assertFalse(CallReceiver.flashlightOn);

        phoneState(TelephonyManager.CALL_STATE_RINGING);
        // An answered call (off-hook) ends the flashing in the same way as idle.
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(CallReceiver.flashlightOn);
    }

    @Test
    public void connectedCallOpensThePopupAndIdleClosesItAndTheService() {
        prefs().edit().putBoolean("hangup_switch", true).putInt("hangup_minute", 1).putInt("redial_second", 20).commit();
        track("5551234");
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK);
        // This is the popup start caused by the off-hook broadcast; the tracking service's own
        // start went through buildService and was never recorded.
        Intent popup = shadowOf(app).getNextStartedService();
        assertEquals(CallPopupWindowService.class.getName(), popup.getComponent().getClassName());
        assertEquals("5551234", popup.getStringExtra("calling_number"));
        // The hang-up and redial settings reach the popup as extras, with -1 defaults so a missing
        // extra fails the check.
        assertEquals(1, popup.getIntExtra("hangup_minute", -1));
        assertEquals(20, popup.getIntExtra("redial_second", -1));

        phoneState(TelephonyManager.CALL_STATE_IDLE);
        // Stops are popped in order, so the popup must stop before the tracking service, after
        // which NativeAdActivity, the post-call ad, must open.
        assertEquals(CallPopupWindowService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(CallMasterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(NativeAdActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stoppedTrackingOpensNoPopupForALaterCall() {
        prefs().edit().putBoolean("hangup_switch", true).commit();
        track("5551234");
        phoneState(TelephonyManager.CALL_STATE_RINGING);
        phoneState(TelephonyManager.CALL_STATE_IDLE);
        service.destroy();
        // The tracking service has been destroyed, so this off-hook call must start no popup; it
        // shows that the receiver went away with the service.
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(shadowOf(app).getNextStartedService());
        phoneState(TelephonyManager.CALL_STATE_IDLE);
        // Cleared so endTheCall does not send another idle or destroy the controller a second
        // time.
        service = null;
    }

    @Test
    public void reminderVibratesSoundsAndNotifiesAfterTheSetTime() {
        prefs().edit().putBoolean("reminder_switch", true).putBoolean("vibrating_reminder_switch", true)
                .putBoolean("sound_reminder_switch", true).putInt("reminder_second", 3).commit();
        // Gives ShadowMediaPlayer a 60 s length for the default notification sound, so a player
        // built on that URI can be prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer[] sound = new MediaPlayer[1];
        // Keeps a reference to the player the reminder creates, so the test can tell both whether
        // the sound started and when.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound[0] = player);
        track("5551234");
        phoneState(TelephonyManager.CALL_STATE_RINGING);
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        wait(2000);
        // With the reminder set at 3 s, nothing has happened 2 s after the call connected: no
        // notification, and no player created yet.
        assertNull(shadowOf(notifications).getNotification(0));
        assertNull(sound[0]);

        // The clock is now 5 s past off-hook, beyond the 3 s reminder, so the vibration, the sound
        // and the notification must all have happened.
        wait(3000);
        assertEquals(1000L, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        assertTrue(sound[0].isPlaying());
        Notification reminder = shadowOf(notifications).getNotification(0);
        // The reminder text gives the call's length at the set time as mm:ss, so 3 s reads 00:03.
        assertEquals("The call has lasted 00:03", shadowOf(reminder).getContentText().toString());
    }

    @Test
    public void notificationExitStopsTheService() throws Exception {
        track("5551234");
        // The content intent of the foreground notification is the exit path; sending it records a
        // start of the service carrying action_exit.
        PendingIntent exit = shadowOf(service.get()).getLastForegroundNotification().contentIntent;
        exit.send();
        Intent delivered = shadowOf(app).getNextStartedService();
        assertEquals("action_exit", delivered.getAction());
        // Robolectric records that start but does not run it, so the test hands the intent to the
        // running service as start id 2.
        service.withIntent(delivered).startCommand(0, 2);
        assertEquals(CallMasterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // On exit, tracking stops and the post-call ad screen opens, in the same way as after a
        // call ends.
        assertEquals(NativeAdActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private ServiceController<CallPopupWindowService> popup(boolean redial) {
        // startPopup records a start intent only; the controller builds the service from that
        // intent and runs its first start command.
        CallPopupWindowService.startPopup(app, "5551234", true, redial, 0, 2, 0, 1);
        return Robolectric.buildService(CallPopupWindowService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private List<View> windows() {
        // The shadow window manager lists the added views in the order they were added, so the
        // last one is the most recent popup.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    private View popupView() {
        return windows().get(windows().size() - 1);
    }

    private String row(int id) {
        return ((TextView) popupView().findViewById(id)).getText().toString();
    }

    @Test
    public void popupCountsDownHangsUpThenRedials() {
        // Set first, so the test can check below that the hang-up clears it.
        CallReceiver.popupShowing = true;
        ServiceController<CallPopupWindowService> controller = popup(true);
        assertEquals("5551234", row(R.id.row_tel));
        // Rows are shown as mm:ss; with these arguments the popup counts 2 s to hang-up and 1 s to
        // redial.
        assertEquals("00:02", row(R.id.row_hangup));
        assertEquals("00:01", row(R.id.row_redial));

        wait(2500);
        // The hang-up is expected between 2.5 s and 3.5 s on the looper clock, not at 2.5 s
        // already.
        assertEquals(0, CountingTelecomManager.endedCalls);
        wait(1000);
        assertEquals(1, CountingTelecomManager.endedCalls);
        assertEquals("00:00", row(R.id.row_hangup));
        assertFalse(CallReceiver.popupShowing);
        // No redial has been placed yet at the moment of the hang-up.
        assertNull(shadowOf(app).getNextStartedActivity());

        wait(2500);
        // Within 2.5 s more, the redial is placed as an ACTION_CALL to tel:5551234, the intent
        // CallLauncher builds, and the popup service stops itself.
        Intent redial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, redial.getAction());
        assertEquals("tel:5551234", redial.getData().toString());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void popupStartedAgainReplacesTheShownOneAndItsTimers() {
        ServiceController<CallPopupWindowService> controller = popup(false);
        View first = popupView();
        // A second start while a popup is showing has a 5 s hang-up; it is delivered as start id 2
        // to the same service instance.
        CallPopupWindowService.startPopup(app, "5559876", true, false, 0, 5, 0, 1);
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertFalse(windows().contains(first));
        assertEquals("5559876", row(R.id.row_tel));
        // At 3.5 s the first popup's 2 s hang-up would already have fired, so a count of zero
        // shows its timer was cancelled along with its view.
        wait(3500);
        assertEquals(0, CountingTelecomManager.endedCalls);
        controller.destroy();
    }

    @Test
    public void popupDragsAndItsCloseButtonStopsTracking() {
        ServiceController<CallPopupWindowService> controller = popup(false);
        View view = popupView();
        // Pressing at y 300 and moving to y 420 must move the window's y by the same 120 pixels.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 420, 0));
        assertEquals(120, ((WindowManager.LayoutParams) view.getLayoutParams()).y);

        // The close button stops the popup service and the tracking service alike.
        view.findViewById(R.id.iv_close_btn).performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(CallMasterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        // Destroying the popup service removes its view from the window manager.
        assertFalse(windows().contains(view));
    }

    @Test
    public void postCallAdShowsAndClosesOnCloseOrWhenTheUserLeavesThroughIt() {
        CallMasterService.startCallMaster(app, "5551234");
        // Starting tracking and idling leaves CallMasterService.nativeAd set, and the ad screen
        // reads that field.
        idle();
        NativeAdActivity activity = Robolectric.buildActivity(NativeAdActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's headline must come from the ad held by CallMasterService.
        assertEquals(CallMasterService.nativeAd.getHeadline(),
                ((TextView) dialog.findViewById(R.id.ad_headline)).getText().toString());
        dialog.findViewById(R.id.ad_close).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(NativeAdActivity.class).setup().get();
        dialog = ShadowDialog.getLatestDialog();
        // The call-to-action click stands for leaving the app through the ad; idle lets the work
        // queued on the main looper close the dialog and finish the screen.
        dialog.findViewById(R.id.ad_call_to_action).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }
}
