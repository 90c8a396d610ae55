/*
 * Runs whole recording sessions under Robolectric with the scripted microphone from TestSupport,
 * whose level the tests switch between quiet and loud. Each test starts from SleepMain and moves
 * the main looper's clock with TestSupport.tick or idleFor to run the countdown and the recording
 * clock. It reads the static fields of ForegroundService and SleepMain that the app's threads
 * update. After a session the test checks the WAV in the record folder and the text of the
 * AudioFinish screen that the main screen starts.
 */
package com.my.leo.somniloquy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private static final int BUFFER = 4000;   // Robolectric's minimum AudioRecord buffer at 8000 Hz
    private TestSupport.Microphone mic;
    private SleepMain main;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        mic = new TestSupport.Microphone().install();
        mic.level = TestSupport.QUIET;
        main = Robolectric.buildActivity(SleepMain.class).setup().get();
        // Lets one second of posted work run before the test begins.
        TestSupport.tick(1);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetApp();
    }

    private File[] wavFiles() {
        // listFiles returns null if the folder does not exist.
        File[] files = TestSupport.recordDir().listFiles((d, n) -> n.endsWith(".wav"));
        return files == null ? new File[0] : files;
    }

    private void startAndCountDown() throws InterruptedException {
        main.findViewById(R.id.mStart).performClick();
        // Four seconds carry the session past the countdown, so recording has begun.
        TestSupport.tick(4);
        assertTrue(ForegroundService.isRecording);
    }

    private AudioFinish finish;

    private String finishText() {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioFinish.class.getName(), next.getComponent().getClassName());
        // Kept in finish so a test can press its button afterwards.
        finish = Robolectric.buildActivity(AudioFinish.class, next).setup().get();
        return ((TextView) finish.findViewById(R.id.finishText)).getText().toString();
    }

    @Test
    public void recordsOnlyTheLoudPartIntoAWav() throws Exception {
        mic.level = TestSupport.LOUD;
        // Before recording, every buffer is at level: LOUD reads 60 dB and QUIET reads 20 dB, both
        // on the meter and in the first graph slot.
        TestSupport.waitFor(() -> SleepMain.dB_Str.equals("60.0dB") && MyViewDB.DBLevel[0] == 60f);
        mic.level = TestSupport.QUIET;
        TestSupport.waitFor(() -> SleepMain.dB_Str.equals("20.0dB"));
        // Once recording starts, the first five reads are loud and all later reads are quiet.
        mic.loudReads = 5;

        main.findViewById(R.id.mStart).performClick();
        Intent service = shadowOf(main).getNextStartedService();
        // The service is built from the intent the start button sent and given one start command,
        // so its foreground notification can be checked.
        ForegroundService fs = Robolectric.buildService(ForegroundService.class, service).create().startCommand(0, 1).get();
        assertEquals("my_channel_id11", shadowOf(fs).getLastForegroundNotification().getChannelId());
        assertFalse(main.findViewById(R.id.mSetBut).isEnabled());
        assertFalse(main.findViewById(R.id.mGoListBut).isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        // The countdown reads 00:02 right after start, and tick(3) carries it into recording.
        assertEquals("00:02", ForegroundService.down_CountStr);

        TestSupport.tick(3);
        assertTrue(ForegroundService.isRecording);
        // More than 40 reads: the 5 loud ones, the 30 quiet ones that the file is expected to keep
        // after them, and further reads that must not appear in it.
        TestSupport.waitFor(() -> mic.recordedReads.get() > 5 + 30 + 5);
        TestSupport.tick(5);
        assertEquals("00:00:05", ForegroundService.time_str);

        main.findViewById(R.id.mStop).performClick();
        // isShowDB going false marks the end of the session.
        TestSupport.waitFor(() -> wavFiles().length == 1 && !ForegroundService.isShowDB);
        File wav = wavFiles()[0];
        assertTrue(wav.getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.wav"));
        // readWav returns an all-zero header on a read error, so the loop keeps polling until the
        // data size at byte 40 is filled in.
        TestSupport.waitFor(() -> wav.length() > 44 && readWav(wav)[40] != 0);
        byte[] bytes = readWav(wav);
        // 35 reads of 4000 bytes make 140000 bytes, or 70000 samples.
        int payload = (5 + 30) * BUFFER;
        assertEquals(44 + payload, bytes.length);
        // The RIFF size at byte 4 is 36 plus the data size; the data size itself is at byte 40.
        assertEquals(36 + payload, TestSupport.readIntLE(bytes, 4));
        assertEquals(payload, TestSupport.readIntLE(bytes, 40));
        short[] pcm = new short[payload / 2];
        ByteBuffer.wrap(bytes, 44, payload).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        for (int i = 0; i < pcm.length; i++)
            assertEquals(i < 5 * BUFFER / 2 ? TestSupport.LOUD : TestSupport.QUIET, pcm[i]);

        String text = finishText();
        assertTrue(text.startsWith(main.getString(R.string.finishok)));
        assertTrue(text.contains(wav.getName()));
    }

    private static byte[] readWav(File wav) {
        try {
            return Files.readAllBytes(wav.toPath());
        } catch (Exception e) {
            return new byte[44];
        }
    }

    @Test
    public void quietNightLeavesNoFile() throws Exception {
        startAndCountDown();
        TestSupport.waitFor(() -> mic.recordedReads.get() > 10);
        main.findViewById(R.id.mStop).performClick();
        // Nothing crossed the threshold, so no file is left and the finish text reports no record.
        TestSupport.waitFor(() -> wavFiles().length == 0 && SleepMain.file_information.equals(main.getString(R.string.finishnorecord)));
        assertEquals(main.getString(R.string.finishnorecord), finishText());
    }

    @Test
    public void stopDuringCountdownCancels() throws Exception {
        main.findViewById(R.id.mStart).performClick();
        TestSupport.tick(1);
        main.findViewById(R.id.mStop).performClick();
        // Five more seconds would take a live countdown into recording; recording must stay off.
        TestSupport.tick(5);
        assertFalse(ForegroundService.isRecording);
        assertEquals(0, wavFiles().length);
        assertEquals("Record is cancel.", finishText());
        assertTrue(main.findViewById(R.id.mSetBut).isEnabled());
        finish.findViewById(R.id.finishBut).performClick();
        assertEquals(SleepMain.class.getName(), shadowOf(finish).getNextStartedActivity().getComponent().getClassName());
        assertTrue(finish.isFinishing());
    }

    @Test
    public void limitOfFourHoursStopsTheRecording() throws Exception {
        // Value 3 is the four-hour limit.
        AudioSettings.set_stop_time = 3;
        startAndCountDown();
        // The clock already reads 1 s after the countdown, so 14398 more seconds give 14399 s =
        // 03:59:59, one second short of the limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4 * 3600 - 1 - 1));
        assertTrue(ForegroundService.isRecording);
        assertEquals("03:59:59", ForegroundService.time_str);
        TestSupport.tick(1);
        assertFalse(ForegroundService.isRecording);
        assertEquals(AudioFinish.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clockGoesOnPastAnHourAndTwoHourLimitHolds() throws Exception {
        // Value 1 is the two-hour limit.
        AudioSettings.set_stop_time = 1;
        startAndCountDown();
        // 1 s from the countdown plus 5399 s makes 5400 s = 01:30:00, so hours carry over past 59
        // minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90 * 60 - 1));
        assertEquals("01:30:00", ForegroundService.time_str);
        // Another 1799 s reach 7199 s = 01:59:59; the next second hits two hours and stops the
        // recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30 * 60 - 1));
        assertEquals("01:59:59", ForegroundService.time_str);
        assertTrue(ForegroundService.isRecording);
        TestSupport.tick(1);
        assertFalse(ForegroundService.isRecording);
    }
}
