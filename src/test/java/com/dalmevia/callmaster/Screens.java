/*
 * Steps shared by the screen tests: reaching the app's preferences file, draining the main looper,
 * launching CallMasterActivity and recording it so it can be destroyed after the test, fetching
 * grid cells, and finding views by their text. The list of started screens is static, so every
 * test must call destroyStarted, or screens from one test would stay alive into the next.
 */
package com.dalmevia.callmaster;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the screen tests. */
final class Screens {
    static SharedPreferences prefs() {
        // This is the preferences file the tests seed and read, named Preferences.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    static void idle() {
        // Runs every task that is due now on the main looper without moving its clock; timed steps
        // need CallTrackingTest's wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Main screens started by a test; destroyed after it, so that none hears the next test's billing. */
    private static final List<ActivityController<CallMasterActivity>> started = new ArrayList<>();

    static CallMasterActivity startMain() {
        // setup takes the screen through create, start and resume; idle then runs whatever the
        // launch posted before the caller looks at it.
        started.add(Robolectric.buildActivity(CallMasterActivity.class).setup());
        idle();
        return started.get(started.size() - 1).get();
    }

    static void destroyStarted() {
        started.forEach(ActivityController::destroy);
        started.clear();
    }

    static View cell(CallMasterActivity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // Returns the cell's item view; a position that is not laid out has no view holder, and
        // this line then throws.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first view under root that shows the text, or null. */
    static TextView findText(View root, String text) {
        // Matches the whole text, not a part of it; a view is checked before its children, so the
        // search is depth-first in child order.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
