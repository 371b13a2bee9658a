/*
 * Robolectric tests of SettingsActivity, which opens on one of three pages chosen by the type
 * extra: 0 for hang-up and redial, 1 for reminder, 2 for flashlight. Each test seeds the
 * preferences, checks that the page shows them, changes values through TimePickerDialog pickers,
 * switches or seek bars, and checks that Done saves the changes while Cancel leaves the saved
 * values as they were. The last test shows that a settings screen already open fills its ad card
 * once the main screen has loaded the shared ad.
 */
package com.dalmevia.callmaster;

import static com.dalmevia.callmaster.Screens.idle;
import static com.dalmevia.callmaster.Screens.prefs;
import static com.dalmevia.callmaster.Screens.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.shawnlin.numberpicker.NumberPicker;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private static SettingsActivity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("type", type);
        // setup brings the screen to resumed, so its labels already show the saved values.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a time label, checks the picker opened at minute:second, picks newMinute:newSecond. */
    private static void pickTime(SettingsActivity activity, int label, int minute, int second, int newMinute, int newSecond) {
        activity.findViewById(label).performClick();
        // The latest dialog must be a TimePickerDialog, or the cast fails.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        NumberPicker minutePicker = dialog.findViewById(R.id.minute_picker);
        NumberPicker secondPicker = dialog.findViewById(R.id.second_picker);
        assertEquals(minute, minutePicker.getValue());
        assertEquals(second, secondPicker.getValue());
        minutePicker.setValue(newMinute);
        secondPicker.setValue(newSecond);
        // Done takes the picked time and closes the dialog.
        dialog.findViewById(R.id.doneButton).performClick();
        assertFalse(dialog.isShowing());
    }

    @After
    public void destroyScreens() {
        Screens.destroyStarted();
    }

    @Test
    public void hangupRedialLoadsPicksAndSaves() {
        prefs().edit().putBoolean("hangup_switch", true).putInt("hangup_minute", 1).putInt("hangup_second", 5)
                .putInt("redial_second", 30).commit();
        SettingsActivity activity = open(0);
        assertTrue(((SwitchButton) activity.findViewById(R.id.hangup_switch)).isChecked());
        // Saved values show as two digits, so 1 and 5 read 01 and 05.
        assertEquals("01", text(activity, R.id.hangup_minute));
        assertEquals("05", text(activity, R.id.hangup_second));

        // Either label opens the picker at the full minute:second; picking 2:07 updates both
        // labels at once.
        pickTime(activity, R.id.hangup_second, 1, 5, 2, 7);
        assertEquals("02", text(activity, R.id.hangup_minute));
        assertEquals("07", text(activity, R.id.hangup_second));
        // With no redial_minute saved, the redial picker opens at 0:30; picking 0:09 updates the
        // seconds label.
        pickTime(activity, R.id.redial_minute, 0, 30, 0, 9);
        assertEquals("09", text(activity, R.id.redial_second));
        ((SwitchButton) activity.findViewById(R.id.redial_switch)).setChecked(true);
        activity.findViewById(R.id.doneButton).performClick();

        assertTrue(activity.isFinishing());
        // Done saves every changed value at once and finishes the screen.
        assertEquals(2, prefs().getInt("hangup_minute", -1));
        assertEquals(7, prefs().getInt("hangup_second", -1));
        assertEquals(9, prefs().getInt("redial_second", -1));
        assertTrue(prefs().getBoolean("redial_switch", false));
    }

    @Test
    public void reminderSavesOnDoneAndCancelLeavesItAsSaved() {
        prefs().edit().putBoolean("vibrating_reminder_switch", true).putInt("reminder_minute", 4).commit();
        SettingsActivity activity = open(1);
        assertTrue(((SwitchButton) activity.findViewById(R.id.vibrating_reminder_switch)).isChecked());
        pickTime(activity, R.id.reminder_minute, 4, 0, 5, 15);
        ((SwitchButton) activity.findViewById(R.id.sound_reminder_switch)).setChecked(true);
        // Cancel finishes the screen without saving the picked 5:15 or the sound switch.
        activity.findViewById(R.id.cancelButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(4, prefs().getInt("reminder_minute", -1));
        assertFalse(prefs().getBoolean("sound_reminder_switch", false));

        activity = open(1);
        // Reopened, the page shows the saved 04, which proves the picked value was dropped.
        assertEquals("04", text(activity, R.id.reminder_minute));
        pickTime(activity, R.id.reminder_second, 4, 0, 5, 15);
        ((SwitchButton) activity.findViewById(R.id.sound_reminder_switch)).setChecked(true);
        activity.findViewById(R.id.doneButton).performClick();
        assertEquals(5, prefs().getInt("reminder_minute", -1));
        assertEquals(15, prefs().getInt("reminder_second", -1));
        assertTrue(prefs().getBoolean("sound_reminder_switch", false));
        // The vibrating switch, which was seeded and never touched, keeps its saved true after
        // Done.
        assertTrue(prefs().getBoolean("vibrating_reminder_switch", false));
    }

    @Test
    public void flashlightLabelsFollowTheBarsAndDoneSavesThem() {
        prefs().edit().putInt("flash_frequency", 200).putInt("flash_times", 41).commit();
        SettingsActivity activity = open(2);
        assertEquals("200 ms", text(activity, R.id.flash_frequency));
        // A count of 41, the bar's top value, is shown as the flash_times_max text and not as a
        // number.
        assertEquals(activity.getString(R.string.flash_times_max), text(activity, R.id.flash_times));

        DiscreteSeekBar times = activity.findViewById(R.id.flash_times_seekbar);
        times.setProgress(10);
        // The label follows the bar as it moves, before anything is saved.
        assertEquals("10 times", text(activity, R.id.flash_times));
        ((SwitchButton) activity.findViewById(R.id.flashlight_call_switch)).setChecked(true);
        activity.findViewById(R.id.doneButton).performClick();
        assertEquals(10, prefs().getInt("flash_times", -1));
        assertEquals(200, prefs().getInt("flash_frequency", -1));
        // The switch with id flashlight_call_switch saves under flashlight_switch, and the
        // untouched frequency keeps 200.
        assertTrue(prefs().getBoolean("flashlight_switch", false));
    }

    @Test
    public void startedSettingsShowTheSharedAdWhenItIsReady() {
        // Clears the static shared ad left over from earlier tests, so the screen opens with no
        // ad.
        CallMasterActivity.sharedNativeAd = null;
        SettingsActivity activity = open(0);
        View card = activity.findViewById(R.id.card_view);
        assertEquals(View.GONE, card.getVisibility());

        startMain();
        idle();
        // The settings screen, which stays open, shows the card with the shared ad's headline once
        // the main screen loads it, without being restarted.
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(CallMasterActivity.sharedNativeAd.getHeadline(),
                ((TextView) card.findViewById(R.id.ad_headline)).getText().toString());
    }
}
