/*
 * Lets the user pick minutes and seconds for one SettingsActivity timer, chosen by mode (0
 * hang-up, 1 redial, 2 reminder). onCreate inflates the layout, seeds both pickers and the title
 * from the constructor values, and wires the buttons. Done writes the picks as two-digit text into
 * the matching SettingsActivity labels and closes, while Cancel just closes. Nothing reaches Prefs
 * here: the values are saved only when the settings screen's Done is tapped.
 */
package com.dalmevia.callmaster;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;

import com.shawnlin.numberpicker.NumberPicker;

import java.util.Locale;

public class TimePickerDialog extends Dialog {
    private int mode, initialMinute, initialSecond;
    private SettingsActivity settings;
    private NumberPicker minutePicker, secondPicker;

    TimePickerDialog(SettingsActivity settings, int mode, int initialMinute, int initialSecond) {
        super(settings);
        this.settings = settings;
        this.mode = mode;
        this.initialMinute = initialMinute;
        this.initialSecond = initialSecond;
    }

    private String formatTwoDigits(int num) {
        // The fixed locale keeps the zero padding the same on every device, so 7 gives "07" and 12
        // gives "12"; SettingsActivity later parses this text with Integer.parseInt.
        return String.format(Locale.US, "%02d", num);
    }

    private void bindButtons() {
        findViewById(R.id.cancelButton).setOnClickListener(view -> onCancelClick(view));
        findViewById(R.id.doneButton).setOnClickListener(view -> onDoneClick(view));
    }

    private void setupPickers() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        minutePicker = findViewById(R.id.minute_picker);
        secondPicker = findViewById(R.id.second_picker);

        // A mode outside 0 to 2 keeps the layout's own title.
        switch (mode) {
            case 0:
                toolbar.setTitle(R.string.auto_hangup);
                break;
            case 1:
                toolbar.setTitle(R.string.auto_redial);
                break;
            case 2:
                toolbar.setTitle(R.string.call_time_reminder);
            default:
                break;
        }

        minutePicker.setValue(initialMinute);
        secondPicker.setValue(initialSecond);
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    private void onDoneClick(View view) {
        String minute = formatTwoDigits(minutePicker.getValue());
        String second = formatTwoDigits(secondPicker.getValue());
        switch (mode) {
            case 0:
                settings.hangupMinute.setText(minute);
                settings.hangupSecond.setText(second);
                break;
            case 1:
                settings.redialMinute.setText(minute);
                settings.redialSecond.setText(second);
                break;
            case 2:
                settings.reminderMinute.setText(minute);
                settings.reminderSecond.setText(second);
            default:
                break;
        }
        dismiss();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.time_picker_dialog);
        setupPickers();
        bindButtons();
    }
}
