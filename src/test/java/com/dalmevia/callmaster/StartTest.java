/*
 * Seeds the app's preferences with a saved phone number and redial time, then launches the main
 * activity through Screens and checks that the grid shows those values; after each test
 * Screens.destroyStarted runs.
 */
package com.dalmevia.callmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void destroyScreens() {
        Screens.destroyStarted();
    }

    /**
     * The 1200dp-tall screen gives the RecyclerView room to lay out all six items, since
     * getChildCount counts only the item views it has attached.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    public void launcherShowsTheGridWithSavedValues() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CallMasterApp);
        // commit() writes synchronously, so the values are stored before startMain launches the
        // activity that shows them.
        RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
                .putString("last_phone_number", "5551234")
                .putInt("redial_minute", 3)
                .putInt("redial_second", 7)
                .commit();

        CallMasterActivity activity = Screens.startMain();

        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        assertEquals(6, grid.getChildCount());
        assertEquals("5551234", ((EditText) grid.getChildAt(0).findViewById(R.id.et_number)).getText().toString());
        // Adapter position 2 is the redial item, whose minute and second views are checked below.
        RecyclerView.ViewHolder redial = grid.findViewHolderForAdapterPosition(2);
        // The stored ints come back padded to two digits: 3 shows as "03" and 7 as "07".
        assertEquals("03", ((TextView) redial.itemView.findViewById(R.id.txt_minute)).getText().toString());
        assertEquals("07", ((TextView) redial.itemView.findViewById(R.id.txt_second)).getText().toString());
    }
}
