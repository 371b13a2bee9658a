/*
 * Edits one of three groups of call settings, picked by the int extra "type": 1 is the call time
 * reminder, 2 is the flashlight call, and anything else is hang-up and redial. onCreate loads that
 * group's layout, then its setup method reads saved values from Prefs into switches, seek bars and
 * minute/second labels. The single onClick routes every tap through callType to the matching
 * handler, where Done writes the widgets back to Prefs and Cancel leaves without saving.
 * Minute/second labels are edited through TimePickerDialog, which writes into the public label
 * fields. A native ad card is filled from CallMasterActivity.sharedNativeAd at once, or later on a
 * NativeAdReadyEvent.
 */
package com.dalmevia.callmaster;

import com.pixplicity.easyprefs.library.Prefs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.kyleduo.switchbutton.SwitchButton;
import com.dalmevia.callmaster.event.NativeAdReadyEvent;
import com.dalmevia.callmaster.util.AdManager;
import com.dalmevia.callmaster.util.DialogUtils;

import java.util.Locale;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Public so TimePickerDialog can write the picked values; each pair holds text that Done
     * parses back to int. Only the pairs for the current callType are looked up, and the others
     * stay null.
     */
    public TextView hangupMinute;
    public TextView hangupSecond;
    public TextView redialMinute;
    public TextView redialSecond;
    public TextView reminderMinute;
    public TextView reminderSecond;

    /**
     * Set once in onCreate from the "type" extra; both the layout choice and the click routing
     * read it, so they always agree.
     */
    private int callType;
    private Toolbar toolbar;
    private CardView cardView;
    private UnifiedNativeAdView nativeAdView;

    /**
     * Each widget is filled only by the setup method for its own callType, and only that type's
     * handler reads it.
     */
    private SwitchButton hangupSwitch, redialSwitch, reminderSwitch, vibratingReminderSwitch, soundReminderSwitch;

    private SwitchButton flashlightSwitch;
    private DiscreteSeekBar frequencySeekBar, timesSeekBar;
    private TextView frequencyText, timesText;

    private void setupFlashlight() {
        flashlightSwitch = findViewById(R.id.flashlight_call_switch);
        frequencySeekBar = findViewById(R.id.flash_frequency_seekbar);
        timesSeekBar = findViewById(R.id.flash_times_seekbar);
        frequencyText = findViewById(R.id.flash_frequency);
        timesText = findViewById(R.id.flash_times);

        toolbar.setNavigationIcon(R.drawable.ic_nav);
        toolbar.setTitle(R.string.flashlight_call);

        flashlightSwitch.setCheckedImmediately(Prefs.getBoolean("flashlight_switch", false));
        // A stored 0 counts as unset and is replaced with the seek bar's value before the bar is
        // loaded, so 0 cannot be kept as a saved value.
        if (Prefs.getInt("flash_frequency", 0) == 0)
            Prefs.putInt("flash_frequency", frequencySeekBar.getProgress());
        if (Prefs.getInt("flash_times", 0) == 0)
            Prefs.putInt("flash_times", timesSeekBar.getProgress());
        frequencySeekBar.setProgress(Prefs.getInt("flash_frequency", 0));
        // The label is the progress followed by the ms string; for example, progress 300 gives
        // "300 " and then that string.
        frequencyText.setText(String.format(Locale.getDefault(), "%d %s", frequencySeekBar.getProgress(), getString(R.string.ms)));
        timesSeekBar.setProgress(Prefs.getInt("flash_times", 0));
        // At the bar's maximum the flash_times_max text is shown instead of a count; the
        // transformer below applies the same rule while dragging.
        if (timesSeekBar.getProgress() == timesSeekBar.getMax())
            timesText.setText(R.string.flash_times_max);
        else
            timesText.setText(String.format(Locale.getDefault(), "%d %s", timesSeekBar.getProgress(), getString(R.string.times)));

        // The transformer doubles as a change listener: every value the bar shows also refreshes
        // the label, and returning val unchanged keeps the bar's own number the same.
        frequencySeekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(int val) {
                frequencyText.setText(String.format(Locale.getDefault(), "%d %s", val, getString(R.string.ms)));
                return val;
            }
        });
        timesSeekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(int val) {
                if (val == timesSeekBar.getMax())
                    timesText.setText(R.string.flash_times_max);
                else
                    timesText.setText(String.format(Locale.getDefault(), "%d %s", val, getString(R.string.times)));
                return val;
            }
        });
    }

    /**
     * The four labels open a time picker when tapped, through onClick and then
     * onHangupRedialClick.
     */
    private void setupHangupRedial() {
        hangupSwitch = findViewById(R.id.hangup_switch);
        redialSwitch = findViewById(R.id.redial_switch);
        hangupMinute = findViewById(R.id.hangup_minute);
        hangupSecond = findViewById(R.id.hangup_second);
        redialMinute = findViewById(R.id.redial_minute);
        redialSecond = findViewById(R.id.redial_second);
        hangupMinute.setOnClickListener(this);
        hangupSecond.setOnClickListener(this);
        redialMinute.setOnClickListener(this);
        redialSecond.setOnClickListener(this);

        toolbar.setNavigationIcon(R.drawable.ic_nav);
        toolbar.setTitle(R.string.call_hangup_redial);

        hangupSwitch.setCheckedImmediately(Prefs.getBoolean("hangup_switch", false));
        redialSwitch.setCheckedImmediately(Prefs.getBoolean("redial_switch", false));
        // Keys that were never saved read as 0, so a fresh install shows zero minutes and zero
        // seconds.
        hangupMinute.setText(BaseActivity.formatTwoDigits(Prefs.getInt("hangup_minute", 0)));
        hangupSecond.setText(BaseActivity.formatTwoDigits(Prefs.getInt("hangup_second", 0)));
        redialMinute.setText(BaseActivity.formatTwoDigits(Prefs.getInt("redial_minute", 0)));
        redialSecond.setText(BaseActivity.formatTwoDigits(Prefs.getInt("redial_second", 0)));
    }

    /**
     * Only the two labels get this activity as their click listener; the switches toggle on their
     * own and are read only on Done.
     */
    private void setupReminder() {
        reminderSwitch = findViewById(R.id.reminder_switch);
        vibratingReminderSwitch = findViewById(R.id.vibrating_reminder_switch);
        soundReminderSwitch = findViewById(R.id.sound_reminder_switch);
        reminderMinute = findViewById(R.id.reminder_minute);
        reminderSecond = findViewById(R.id.reminder_second);
        reminderMinute.setOnClickListener(this);
        reminderSecond.setOnClickListener(this);

        toolbar.setNavigationIcon(R.drawable.ic_nav);
        toolbar.setTitle(R.string.call_time_reminder);

        reminderSwitch.setCheckedImmediately(Prefs.getBoolean("reminder_switch", false));
        vibratingReminderSwitch.setCheckedImmediately(Prefs.getBoolean("vibrating_reminder_switch", false));
        soundReminderSwitch.setCheckedImmediately(Prefs.getBoolean("sound_reminder_switch", false));
        reminderMinute.setText(BaseActivity.formatTwoDigits(Prefs.getInt("reminder_minute", 0)));
        reminderSecond.setText(BaseActivity.formatTwoDigits(Prefs.getInt("reminder_second", 0)));
    }

    /**
     * In the flashlight layout only Done and Cancel are wired to this activity, so the default
     * case takes any other view.
     */
    private void onFlashlightClick(View view) {
        switch (view.getId()) {
            case R.id.cancelButton:
                finish();
                break;
            case R.id.doneButton:
                // Settings are saved only here; leaving by Cancel or back keeps the earlier Prefs
                // values.
                Prefs.putBoolean("flashlight_switch", flashlightSwitch.isChecked());
                Prefs.putInt("flash_frequency", frequencySeekBar.getProgress());
                Prefs.putInt("flash_times", timesSeekBar.getProgress());
                finish();
                break;
            default:
                break;
        }
    }

    private void onHangupRedialClick(View view) {
        switch (view.getId()) {
            case R.id.cancelButton:
                finish();
                break;
            case R.id.doneButton:
                Prefs.putBoolean("hangup_switch", hangupSwitch.isChecked());
                Prefs.putBoolean("redial_switch", redialSwitch.isChecked());
                // parseInt needs a plain integer label; for example, TimePickerDialog's "07"
                // parses to 7. A non-numeric label throws NumberFormatException, and the booleans
                // written just above stay saved while the later keys are not.
                Prefs.putInt("hangup_minute", Integer.parseInt(hangupMinute.getText().toString()));
                Prefs.putInt("hangup_second", Integer.parseInt(hangupSecond.getText().toString()));
                Prefs.putInt("redial_minute", Integer.parseInt(redialMinute.getText().toString()));
                Prefs.putInt("redial_second", Integer.parseInt(redialSecond.getText().toString()));
                finish();
                break;
            // Tapping either label of a pair opens the same picker, which sets both the minute and
            // the second.
            case R.id.hangup_minute:
            case R.id.hangup_second:
                // Mode 0 is hang-up, 1 is redial and 2 is reminder; showTimePicker and
                // TimePickerDialog use the same numbers to pick their labels.
                showTimePicker(0);
                break;
            case R.id.redial_minute:
            case R.id.redial_second:
                showTimePicker(1);
                break;
            default:
                break;
        }
    }

    private void onReminderClick(View view) {
        switch (view.getId()) {
            case R.id.cancelButton:
                finish();
                break;
            case R.id.doneButton:
                Prefs.putBoolean("reminder_switch", reminderSwitch.isChecked());
                Prefs.putBoolean("vibrating_reminder_switch", vibratingReminderSwitch.isChecked());
                Prefs.putBoolean("sound_reminder_switch", soundReminderSwitch.isChecked());
                Prefs.putInt("reminder_minute", Integer.parseInt(reminderMinute.getText().toString()));
                Prefs.putInt("reminder_second", Integer.parseInt(reminderSecond.getText().toString()));
                finish();
                break;
            case R.id.reminder_minute:
            case R.id.reminder_second:
                showTimePicker(2);
                break;
            default:
                break;
        }
    }

    private void showNativeAd() {
        // The ad card stays hidden until CallMasterActivity.sharedNativeAd is loaded; a
        // NativeAdReadyEvent calls this again to fill it later.
        if (null == CallMasterActivity.sharedNativeAd) return;
        cardView.setVisibility(View.VISIBLE);
        BaseActivity.populateAdView(CallMasterActivity.sharedNativeAd, nativeAdView);
    }

    /**
     * Seeds the picker with the labels' current values, which may not be saved yet, so reopening
     * it shows the last pick. Any mode other than 0 or 1 reads the reminder labels.
     */
    private void showTimePicker(int mode) {
        int minute, second;
        if (mode == 0) {
            minute = Integer.parseInt(hangupMinute.getText().toString());
            second = Integer.parseInt(hangupSecond.getText().toString());
        } else if (mode == 1) {
            minute = Integer.parseInt(redialMinute.getText().toString());
            second = Integer.parseInt(redialSecond.getText().toString());
        } else {
            minute = Integer.parseInt(reminderMinute.getText().toString());
            second = Integer.parseInt(reminderSecond.getText().toString());
        }
        Dialog dialog = new TimePickerDialog(this, mode, minute, second);
        dialog.show();
        DialogUtils.adjustDialogWindow(this, dialog);
    }

    @Override
    public void onClick(View view) {
        // 1: time reminder, 2: flashlight call, otherwise hang up / redial
        switch (callType) {
            case 1:
                onReminderClick(view);
                break;
            case 2:
                onFlashlightClick(view);
                break;
            default:
                onHangupRedialClick(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // With no launching intent there is no type to pick a layout, so the activity closes
        // before any view is set.
        if (intent == null) {
            finish();
            return;
        }

        // A missing or unknown type falls to 0, the hang-up/redial screen.
        callType = intent.getIntExtra("type", 0);
        switch (callType) {
            case 1:
                setContentView(R.layout.activity_time_reminder);
                break;
            case 2:
                setContentView(R.layout.activity_flashlight_call);
                break;
            default:
                setContentView(R.layout.activity_hangup_redial);
        }

        // These ids are looked up in every layout; doneButton and cancelButton must exist in all
        // three, or setOnClickListener throws NullPointerException.
        toolbar = findViewById(R.id.toolbar);
        cardView = findViewById(R.id.card_view);
        nativeAdView = findViewById(R.id.native_ad);
        findViewById(R.id.doneButton).setOnClickListener(this);
        findViewById(R.id.cancelButton).setOnClickListener(this);

        // Setup runs after the toolbar is found, because each setup method sets the toolbar's icon
        // and title.
        switch (callType) {
            case 1:
                setupReminder();
                break;
            case 2:
                setupFlashlight();
                break;
            default:
                setupHangupRedial();
        }

        // If the ad is already loaded it is shown now; otherwise the card keeps its layout
        // visibility until the event arrives.
        showNativeAd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On leaving, a new native ad is requested through CallMasterActivity, unless the user is
        // ad-free or either instance is missing.
        if (null != AdManager.getInstance() && !AdManager.getInstance().isAdFree() && null != CallMasterActivity.getInstance())
            CallMasterActivity.getInstance().loadNativeAd(R.string.ad_native);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so NativeAdReadyEvent cannot touch views of a stopped
        // screen.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NativeAdReadyEvent event) {
        showNativeAd();
    }
}
