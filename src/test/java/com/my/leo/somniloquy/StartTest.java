/*
 * Launches the app the way the launcher would, from the package's launch intent. It checks that
 * the main screen comes up with its six image buttons, the 52 dB threshold and the level graph
 * view, and that the SleepRecord folder has been created.
 */
package com.my.leo.somniloquy;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensMainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch activity's class is read from the launch intent, so the test does not assume
        // which activity it is before checking.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(cls, launch).setup().get();

        assertTrue(main instanceof SleepMain);
        for (int id : new int[]{R.id.mUpBut, R.id.mDnBut, R.id.mStart, R.id.mStop, R.id.mGoListBut, R.id.mSetBut})
            assertTrue(main.findViewById(id) instanceof ImageButton);
        assertEquals("52dB", ((TextView) main.findViewById(R.id.dbtext)).getText().toString());
        assertTrue(((RelativeLayout) main.findViewById(R.id.playgraphic)).getChildAt(0) instanceof MyViewDB);
        // The folder is created under the app's external files directory at start-up.
        assertTrue(new File(context.getExternalFilesDir(null), "SleepRecord").isDirectory());
    }
}
