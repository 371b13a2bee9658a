/*
 * Robolectric tests of CallMasterActivity: the permission steps and confirmation behind the call
 * button, the settings grid's switches, seek bar and cells, the VIP upgrade through billing,
 * native ad loading and the rate prompt. Screens.startMain records each launched screen and
 * destroyScreens destroys them after each test. AdManager and CallMasterActivity.sharedNativeAd
 * are static, so they carry over from one test to the next. Grid positions are 0 for the number
 * and call cell, 1 to 3 for hang-up, redial and reminder, 4 for flashlight and 5 for the ad.
 */
package com.dalmevia.callmaster;

import static com.dalmevia.callmaster.Screens.cell;
import static com.dalmevia.callmaster.Screens.findText;
import static com.dalmevia.callmaster.Screens.idle;
import static com.dalmevia.callmaster.Screens.prefs;
import static com.dalmevia.callmaster.Screens.startMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.anjlab.android.iab.v3.SkuDetails;
import com.dalmevia.callmaster.receiver.CallReceiver;
import com.dalmevia.callmaster.service.CallMasterService;
import com.dalmevia.callmaster.util.AdManager;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.kyleduo.switchbutton.SwitchButton;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import hotchemi.android.rate.AppRate;

/**
 * The 1200dp-tall screen lets the grid lay out every position through 5, because cell reads view
 * holders, and those exist only for laid-out positions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The call cell asks for these three permissions together and in this order, which
     * assertArrayEquals checks.
     */
    private static final String[] PHONE = {Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS};

    private void call(CallMasterActivity activity, String number) {
        // Cell 0 holds both the number field and the call button.
        View phone = cell(activity, 0);
        ((EditText) phone.findViewById(R.id.et_number)).setText(number);
        phone.findViewById(R.id.btn_service).performClick();
        idle();
    }

    @After
    public void destroyScreens() {
        Screens.destroyStarted();
    }

    /** Calls the number with every permission granted and confirms the dialog. */
    private CallMasterActivity confirmedCall(String number) {
        // The overlay permission is granted first, because the call asks for it before the phone
        // permissions.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(PHONE);
        CallMasterActivity activity = startMain();
        call(activity, number);
        // The call asks for confirmation in an alert dialog; the positive button goes ahead with
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return activity;
    }

    @Test
    public void callAsksForOverlayFirstThenForThePhonePermissions() {
        CallMasterActivity activity = startMain();
        call(activity, "5551234");
        // Without overlay rights, the call opens the system overlay settings screen and requests
        // no permission yet.
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        ShadowSettings.setCanDrawOverlays(true);
        call(activity, "5551234");
        // Once overlays are allowed, the same tap requests the three phone permissions; with none
        // granted, no confirmation dialog appears and no service starts.
        assertArrayEquals(PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void callBeforeAndroidOAsksNoAnswerCallsPermission() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        CallMasterActivity activity = startMain();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is patched through reflection to the level before Android O, where
        // ANSWER_PHONE_CALLS does not exist; the finally block restores it even if the call
        // throws, so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            call(activity, "5551234");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // With the two older permissions granted, the call goes straight to the confirmation
        // dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void confirmedCallSavesTheNumberStartsTrackingAndDials() {
        CallMasterActivity activity = confirmedCall("5551234");

        // A confirmed call saves the number, dials it as a tel: URI and starts tracking with the
        // number in calling_number.
        assertEquals("5551234", prefs().getString("last_phone_number", null));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:5551234", dial.getData().toString());

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("5551234", start.getStringExtra("calling_number"));
        ServiceController<CallMasterService> service = Robolectric.buildService(CallMasterService.class, start)
                .create().startCommand(0, 1);
        // The tracking service goes to the foreground under id 5566 and registers a CallReceiver
        // for PHONE_STATE broadcasts.
        assertEquals(5566, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("android.intent.action.PHONE_STATE"))
                .get(0) instanceof CallReceiver);
        // destroyScreens destroys only activities, so the test destroys this service itself.
        service.destroy();
    }

    @Test
    public void emptyNumberPlacesNoCall() {
        CallMasterActivity activity = confirmedCall("");

        // Confirming with an empty number dials nothing, starts nothing and saves no number.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(prefs().contains("last_phone_number"));
    }

    @Test
    public void gridSwitchesAndBarsWriteTheirSettings() {
        CallMasterActivity activity = startMain();
        String[] keys = {"hangup_switch", "redial_switch", "reminder_switch"};
        for (int position = 1; position <= 3; position++) {
            cell(activity, position).findViewById(R.id.switch_button).performClick();
            // Positions 1 to 3 map onto keys in order, so the key is used as the failure message.
            assertTrue(keys[position - 1], prefs().getBoolean(keys[position - 1], false));
        }

        SwitchButton flash = cell(activity, 4).findViewById(R.id.switch_button);
        flash.performClick();
        // Without CAMERA the flashlight switch asks for it, springs back unchecked and saves
        // nothing; after the grant, the same tap saves true.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(flash.isChecked());
        assertFalse(prefs().contains("flashlight_switch"));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        flash.performClick();
        assertTrue(prefs().getBoolean("flashlight_switch", false));

        DiscreteSeekBar frequency = cell(activity, 4).findViewById(R.id.flash_frequency_seekbar);
        // The default of 0 in getInt shows that a 300 reading was actually stored, not defaulted.
        assertEquals(300, prefs().getInt("flash_frequency", 0));
        long now = SystemClock.uptimeMillis();
        // A press and release at 90% of the bar's width, 5 px down, moves the thumb there; the
        // saved frequency must follow the new progress.
        float x = frequency.getWidth() * 0.9f;
        frequency.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        frequency.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        assertTrue(frequency.getProgress() > 300);
        assertEquals(frequency.getProgress(), prefs().getInt("flash_frequency", 0));
    }

    @Test
    public void cellsOpenTheirSettingsScreen() {
        CallMasterActivity activity = startMain();
        // Hang-up and redial share settings type 0, and reminder uses type 1.
        int[] types = {0, 0, 1};
        for (int position = 1; position <= 3; position++) {
            cell(activity, position).performClick();
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
            assertEquals(types[position - 1], settings.getIntExtra("type", -1));
        }
        cell(activity, 4).performClick();
        // Without CAMERA the flashlight cell asks for the permission, which Robolectric records as
        // a started ACTION_REQUEST_PERMISSIONS activity, and opens no settings screen; once the
        // permission is granted it opens type 2.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        cell(activity, 4).performClick();
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("type", -1));
    }

    @Test
    public void upgradeOffersVipWhichTheStoreLeavesUnpaid() {
        idle(); // billing has initialized before this launch
        CallMasterActivity activity = startMain();
        // With billing initialized, the progress wheel is hidden and the upgrade is offered.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_wheel).getVisibility());
        View upgrade = activity.findViewById(R.id.txt_upgrade_vip);
        assertEquals(View.VISIBLE, upgrade.getVisibility());

        upgrade.performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // With no store listing, the dialog shows the VIP title and text from the app's resources.
        assertNotNull(findText(dialog, activity.getString(R.string.item_vip_title)));
        assertNotNull(findText(dialog, activity.getString(R.string.item_vip_content)));
        findText(dialog, activity.getString(R.string.btn_go)).performClick();
        idle();
        // After Go, the store leaves the item unpaid, so the upgrade stays visible.
        assertEquals(View.VISIBLE, upgrade.getVisibility());

        AdManager.getInstance().getBillingProcessor().addListing("item_vip", new SkuDetails("VIP (Call Master)", "No ads"));
        upgrade.performClick();
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // findText matches whole text, so once a listing exists the dialog must show its title as
        // VIP, without the part in brackets, together with its description.
        assertNotNull(findText(dialog, "VIP"));
        assertNotNull(findText(dialog, "No ads"));
    }

    @Test
    public void purchaseHidesTheUpgradeAndStopsAdLoads() {
        CallMasterActivity activity = startMain();
        UnifiedNativeAd ad = activity.nativeAd;
        // A completed VIP purchase hides the upgrade, and a later load must leave the shown ad as
        // it was.
        AdManager.getInstance().getBillingProcessor().completePurchase("item_vip");
        assertEquals(View.GONE, activity.findViewById(R.id.txt_upgrade_vip).getVisibility());
        activity.loadNativeAd(R.string.ad_native);
        idle();
        assertSame(ad, activity.nativeAd);
    }

    @Test
    public void adsArrivingAfterTheScreenIsDestroyedAreNotKept() {
        ActivityController<CallMasterActivity> controller = Robolectric.buildActivity(CallMasterActivity.class).setup();
        idle();
        CallMasterActivity activity = controller.get();
        UnifiedNativeAd ad = activity.nativeAd;
        UnifiedNativeAd shared = CallMasterActivity.sharedNativeAd;
        activity.loadNativeAd(R.string.ad_native);
        // Both loads are started while the screen is alive, and their results arrive only at the
        // idle after destroy; neither field may change.
        activity.loadSecondNativeAd(R.string.ad_native);
        controller.destroy();
        idle();
        assertSame(ad, activity.nativeAd);
        assertSame(shared, CallMasterActivity.sharedNativeAd);
    }

    @Test
    public void nonVipGridShowsTheNativeAdInItsLastCell() {
        CallMasterActivity activity = startMain();
        // Starting the main screen also fills the static ad shared with other screens.
        assertNotNull(CallMasterActivity.sharedNativeAd);
        TextView headline = cell(activity, 5).findViewById(R.id.ad_headline);
        assertEquals(activity.nativeAd.getHeadline(), headline.getText().toString());
        // The headline must also contain the ad_native string, so the cell shows the ad loaded for
        // that unit.
        assertTrue(headline.getText().toString().contains(activity.getString(R.string.ad_native)));
    }

    @Test
    public void ratePromptWaitsForInstallDaysAndLaunches() {
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null); // bound to an earlier test's app
        startMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Moves AppRate's install date 3 days into the past, which is enough for the next launch
        // to show the prompt.
        app.getSharedPreferences("android_rate_pref_file", 0).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)).commit();
        startMain();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
