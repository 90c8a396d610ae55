/*
 * Checks the main screen's detection threshold buttons and the settings screen's time limit and
 * countdown minutes, and that both survive a restart. restart imitates a new process by resetting
 * the statics and building SleepMain again, which is expected to reload the values from the saved
 * preferences.
 */
package com.my.leo.somniloquy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityController<SleepMain> controller;
    private SleepMain main;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        new TestSupport.Microphone().install();
        controller = Robolectric.buildActivity(SleepMain.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetApp();
    }

    private String dbText() {
        return ((TextView) main.findViewById(R.id.dbtext)).getText().toString();
    }

    private static void click(View view, int times) {
        for (int i = 0; i < times; i++) view.performClick();
    }

    /** A new process: the statics are lost, and SleepMain reads them back from the preferences. */
    private SleepMain restart() throws Exception {
        TestSupport.resetApp();
        return Robolectric.buildActivity(SleepMain.class).setup().get();
    }

    @Test
    public void thresholdStepsByThreeWithinItsBoundsAndIsKept() throws Exception {
        // Starts at 52 dB, and each up click adds 3.
        assertEquals("52dB", dbText());
        main.findViewById(R.id.mUpBut).performClick();
        assertEquals("55dB", dbText());
        click(main.findViewById(R.id.mUpBut), 14);
        // 55 + 14 × 3 = 97 would pass the top, so the value stops at 96.
        assertEquals("96dB", dbText());
        click(main.findViewById(R.id.mDnBut), 40);
        // 96 − 40 × 3 is far below zero, so the value stops at 0.
        assertEquals("0dB", dbText());
        main.findViewById(R.id.mUpBut).performClick();
        // Ends this activity before the restart; the 3 dB set last must come back from the
        // preferences.
        controller.pause().stop().destroy();

        main = restart();
        assertEquals("3dB", dbText());
        assertEquals(3, AudioSettings.dblevel);
    }

    @Test
    public void thresholdIsLockedWhileCountingDownOrRecording() throws Exception {
        TestSupport.tick(1);
        main.findViewById(R.id.mStart).performClick();
        // Clicks made during the countdown must not move the 52 dB threshold.
        click(main.findViewById(R.id.mUpBut), 2);
        main.findViewById(R.id.mDnBut).performClick();
        assertEquals("52dB", dbText());
        TestSupport.tick(4);
        assertTrue(ForegroundService.isRecording);
        main.findViewById(R.id.mUpBut).performClick();
        // The threshold is still 52 while recording.
        assertEquals(52, AudioSettings.dblevel);
    }

    @Test
    public void limitAndCountdownMinutesAreChosenAndKept() throws Exception {
        main.findViewById(R.id.mSetBut).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioSettings.class.getName(), next.getComponent().getClassName());
        // The main activity is destroyed before the settings screen is built, as leaving it would
        // do.
        controller.pause().stop().destroy();
        AudioSettings settings = Robolectric.buildActivity(AudioSettings.class, next).setup().get();

        int[] limits = {R.id.output_but1, R.id.output_but11, R.id.output_but12, R.id.output_but2, R.id.output_but21, R.id.output_but22};
        settings.findViewById(R.id.output_but21).performClick();
        // output_but21 maps to limit value 4, and only that button turns green.
        assertEquals(4, AudioSettings.set_stop_time);
        for (int id : limits)
            assertEquals(id == R.id.output_but21 ? R.drawable.light_green_but : R.drawable.light_white_but,
                    shadowOf(settings.findViewById(id).getBackground()).getCreatedFromResId());
        // The value is saved at once under set_stop_time in the set_buff preferences.
        assertEquals(4, settings.getSharedPreferences("set_buff", Context.MODE_PRIVATE).getInt("set_stop_time", -1));

        TextView minutes = settings.findViewById(R.id.dncnttext);
        assertEquals("0 Minu", minutes.getText().toString());
        settings.findViewById(R.id.mDnBut).performClick();
        // Minutes wrap around: down from 0 gives 59, and up from 59 gives 0.
        assertEquals("59 Minu", minutes.getText().toString());
        settings.findViewById(R.id.mUpBut).performClick();
        assertEquals("0 Minu", minutes.getText().toString());

        View up = settings.findViewById(R.id.mUpBut);
        up.setPressed(true);
        // A long press steps once right away; while the button stays pressed, the 700 ms idled
        // here (500 + 2 × 100) are expected to add three more steps.
        up.performLongClick();
        assertEquals("1 Minu", minutes.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500 + 2 * 100));
        assertEquals("4 Minu", minutes.getText().toString());
        up.setPressed(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After release one more step is expected, then none for the rest of the second.
        assertEquals("5 Minu", minutes.getText().toString());

        // Back from settings returns to the main screen.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(SleepMain.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        restart();
        assertEquals(4, AudioSettings.set_stop_time);
        // Both values come back after the restart.
        assertEquals(5, AudioSettings.dn_counter);
    }
}
