/*
 * Checks the age-check screen end to end. Dragging the seek bar shows the age, and the accept
 * button is enabled only for a nonzero age. Accepting finishes the screen, stores the age and sets
 * the opt-in flag in the library's preferences.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.veldanix.promotion.Unity3d.Unity3dHelper;
import com.veldanix.uiextentions.RangeSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgeCheckTest {
    /**
     * Sends a down event, a move to the midpoint and an up event at mid-height, the sequence
     * onTouchEvent handles; the x values are relative to the bar.
     */
    private static void drag(RangeSeekBar bar, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void draggingToAnAgeAndAcceptingStoresItAndTheConsent() {
        // Publishes a current activity, as Unity would, before the screen is built.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        GdprAgeCheckActivity screen = Robolectric.buildActivity(GdprAgeCheckActivity.class).setup().get();
        RangeSeekBar bar = screen.findViewById(R.id.sb_single3);
        Button accept = screen.findViewById(R.id.acceptCcpa);
        TextView age = screen.findViewById(R.id.age_value);
        assertFalse(accept.isEnabled());

        // Half the width gives 50 when the left and right padding match, because the thumb inset
        // is the same at both ends.
        drag(bar, 0, bar.getWidth() / 2f);
        assertEquals("50", age.getText().toString());
        assertTrue(accept.isEnabled());
        // x 0 lies left of the track start, so clamping gives 0, and the button turns off again.
        drag(bar, bar.getWidth() / 2f, 0);
        assertEquals("0", age.getText().toString());
        assertFalse(accept.isEnabled());
        drag(bar, 0, bar.getWidth() / 2f);
        accept.performClick();

        assertTrue(screen.isFinishing());
        assertEquals(50, Unity3dHelper.ReturnGDPRAge());
        // Reads the file that Utils.getPreferences names: the package name followed by .promotion.
        assertTrue(screen.getSharedPreferences(screen.getPackageName() + ".promotion", 0)
                .getBoolean(GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY, false));
    }
}
