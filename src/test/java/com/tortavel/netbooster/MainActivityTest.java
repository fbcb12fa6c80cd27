/*
 * Checks MainActivity's first launch: its labels and boost range, the permissions it requests, and
 * that it opens GetStartedActivity only once. The second activity in the same test shares the
 * application's preferences, so the started flag stored by the first launch is already set.
 */
package com.tortavel.netbooster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void firstStartShowsMainScreenAsksPermissionsAndOpensGetStarted() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Start", ((ToggleButton) activity.findViewById(R.id.live)).getText());
        // Progress is the LoudnessEnhancer gain in millibels, so the bar sets up to 3000.
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.boost)).getMax());
        assertEquals("Phone Mic.", ((TextView) activity.findViewById(R.id.mic)).getText());
        assertEquals("Speaker:HT.", ((TextView) activity.findViewById(R.id.speaker)).getText());
        assertEquals("Record: Off", ((TextView) activity.findViewById(R.id.record)).getText());
        assertEquals("Remove ads / Pro", ((TextView) activity.findViewById(R.id.buy)).getText());
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The started flag reads 0 at first, so onCreate sets it and starts GetStartedActivity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GetStartedActivity.class.getName(), next.getComponent().getClassName());
        // Building with the same intent shows the screen MainActivity opens; its content's first
        // child holds the how-to text.
        GetStartedActivity getStarted = Robolectric.buildActivity(GetStartedActivity.class, next).setup().get();
        TextView howTo = (TextView) ((ViewGroup) getStarted.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(getStarted.getString(R.string.get_started), howTo.getText().toString());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains every intent the second launch started; none names a component, so
        // GetStartedActivity was not opened again.
        for (Intent started; (started = shadowOf(again).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
    }
}
