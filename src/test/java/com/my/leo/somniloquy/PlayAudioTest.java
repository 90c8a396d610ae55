/*
 * Plays WAV files through the PlayAudio screen under Robolectric and checks the exact bytes that
 * reach the audio track. A listener registered with ShadowAudioTrack copies every written buffer
 * into played. The player writes from its own thread, so played is read and written only under its
 * lock. Each test opens the player the way the app does, from the main screen through the list
 * with SimpleFileM.file_view_position set to the chosen file. It then drives the buttons and seek
 * bar and waits on the static m_keep_running flag to know that playback has ended.
 */
package com.my.leo.somniloquy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayAudioTest {
    /**
     * 4 seconds at 8000 Hz, mono 16-bit: 32000 samples, or 64000 bytes of PCM.
     */
    private static final int SECONDS = 4, RATE = 8000;
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Milliseconds each write is held up; slow playback leaves time to pause or seek mid-file, and
     * 0 plays as fast as the track takes data. It is volatile because the writing thread reads it.
     */
    private volatile int writeDelayMs;
    /**
     * Runs on the thread that writes the audio, so the sleep stalls that thread and paces
     * playback.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, bytes, format) -> {
        synchronized (played) {
            played.write(bytes, 0, bytes.length);
        }
        try {
            Thread.sleep(writeDelayMs);
        } catch (InterruptedException ignored) {
        }
    };
    private byte[] pcm;
    private File first, second;
    private PlayAudio player;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        new TestSupport.Microphone().install();
        // Each sample holds its own index, so the played bytes tell where in the file they came from.
        ByteBuffer samples = ByteBuffer.allocate(SECONDS * RATE * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Indices run from 0 to 31999, all within the range of a short.
        for (int i = 0; i < SECONDS * RATE; i++) samples.putShort((short) i);
        pcm = samples.array();
        first = TestSupport.writeWav("a.wav", RATE, pcm);
        // One second of silence, used as the other list entry for next and previous.
        second = TestSupport.writeWav("b.wav", RATE, new byte[RATE * 2]);
        // Removed in tearDown so that listeners do not pile up across tests.
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        TestSupport.resetApp();
    }

    /** Opens the player from the recordings list, as the app does, on the given file. */
    private void open(File file) {
        SleepMain main = Robolectric.buildActivity(SleepMain.class).setup().get();
        main.findViewById(R.id.mGoListBut).performClick();
        SimpleFileM list = Robolectric.buildActivity(SimpleFileM.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Sets the selection directly instead of clicking a row; mList1 then opens the player on
        // that entry.
        SimpleFileM.file_view_position = SimpleFileM.paths.indexOf(file.getPath());
        list.findViewById(R.id.mList1).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        player = Robolectric.buildActivity(PlayAudio.class, next).setup().get();
    }

    private int playedBytes() {
        synchronized (played) {
            return played.size();
        }
    }

    private byte[] playedBytes(int from, int to) {
        synchronized (played) {
            return Arrays.copyOfRange(played.toByteArray(), from, to);
        }
    }

    private void click(int id) {
        player.findViewById(id).performClick();
    }

    private void waitForEnd() throws InterruptedException {
        // m_keep_running drops when the playback thread finishes. The sleep and the looper idle
        // let its posted UI updates, such as the seek bar and the button image, land before the
        // test asserts.
        TestSupport.waitFor(() -> !PlayAudio.m_keep_running);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsTheRecordingToItsEnd() throws Exception {
        open(first);
        assertEquals(first.getPath(), ((TextView) player.findViewById(R.id.mytv)).getText().toString());
        assertEquals("00:00:04", PlayAudio.TotalStrtime);
        click(R.id.mPlay);
        waitForEnd();
        // The track may receive more than the file's data, such as the tail of a last buffer, so
        // only the first 64000 bytes are compared.
        assertTrue(playedBytes() >= pcm.length);
        assertArrayEquals(pcm, playedBytes(0, pcm.length));
        assertEquals("00:00:04", PlayAudio.CurrentStrtime);
        // Progress ends at 100, and the play button goes back to its idle image.
        assertEquals(100, ((SeekBar) player.findViewById(R.id.playseek)).getProgress());
        assertEquals(R.drawable.rplay, shadowOf(((ImageButton) player.findViewById(R.id.mPlay)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pauseHoldsThePlaybackAndPlayResumesIt() throws Exception {
        writeDelayMs = 10;
        open(first);
        click(R.id.mPlay);
        // Pauses after 8 KiB, about an eighth of the 64000 bytes.
        TestSupport.waitFor(() -> playedBytes() > 8 * 1024);
        click(R.id.mPause);
        // The first 100 ms lets a write already under way finish; the count must then stay still
        // for another 200 ms.
        Thread.sleep(100);
        int paused = playedBytes();
        Thread.sleep(200);
        assertEquals(paused, playedBytes());
        assertTrue(paused < pcm.length);
        click(R.id.mPlay);
        waitForEnd();
        // After resume the first 64000 bytes still match in order, so pausing neither dropped nor
        // repeated any samples.
        assertArrayEquals(pcm, playedBytes(0, pcm.length));
    }

    @Test
    public void seekMovesThePlaybackAndStopResets() throws Exception {
        writeDelayMs = 10;
        open(first);
        click(R.id.mPlay);
        TestSupport.waitFor(() -> playedBytes() > 4 * 1024);
        SeekBar seek = player.findViewById(R.id.playseek);
        SeekBar.OnSeekBarChangeListener touch = shadowOf(seek).getOnSeekBarChangeListener();
        // Holding the seek bar is expected to stop writes until the touch ends.
        touch.onStartTrackingTouch(seek);
        seek.setProgress(50);
        Thread.sleep(100);
        int before = playedBytes();
        Thread.sleep(100);
        assertEquals(before, playedBytes());
        touch.onStopTrackingTouch(seek);
        // Waiting for 2 KiB past the old count ensures that audio from the new position has
        // arrived.
        TestSupport.waitFor(() -> playedBytes() > before + 2 * 1024);
        // 50% of 4 s at 8000 Hz is sample 16000, rounded up to a whole 1024-byte buffer.
        short sample = ByteBuffer.wrap(playedBytes(before, before + 2)).order(ByteOrder.LITTLE_ENDIAN).getShort();
        // In bytes, sample 16000 is byte 32000, which is 31.25 buffers of 1024. Playback resumes
        // at 32 × 1024 = 32768 bytes, which is sample 16384.
        assertEquals(16384, sample);

        click(R.id.mStop);
        // Stop posts its UI reset, and idle runs it before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PlayAudio.m_keep_running);
        assertEquals(0, seek.getProgress());
        assertEquals("00:00:00", PlayAudio.CurrentStrtime);
    }

    @Test
    public void nextAndPreviousStopAtTheEndsOfTheList() throws Exception {
        open(first);
        // Listing order is not fixed, so the direction that should hit the end of the list is
        // worked out from where a.wav sits.
        boolean firstListedFirst = SimpleFileM.paths.indexOf(first.getPath()) == 0;
        click(firstListedFirst ? R.id.mBackForward : R.id.mForward);
        assertEquals(player.getString(firstListedFirst ? R.string.reach_first : R.string.reach_last), ShadowToast.getTextOfLatestToast());
        click(firstListedFirst ? R.id.mForward : R.id.mBackForward);
        assertEquals(second.getPath(), ((TextView) player.findViewById(R.id.mytv)).getText().toString());
        // b.wav is 8000 samples at 8000 Hz, one second.
        assertEquals("00:00:01", PlayAudio.TotalStrtime);
        click(firstListedFirst ? R.id.mForward : R.id.mBackForward);
        assertEquals(player.getString(firstListedFirst ? R.string.reach_last : R.string.reach_first), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileWithAZeroSampleRateIsNotPlayed() throws Exception {
        // writeWav puts 0 in both rate fields; the player must refuse the file with a toast and
        // not start.
        open(TestSupport.writeWav("zero.wav", 0, pcm));
        click(R.id.mPlay);
        assertEquals(player.getString(R.string.badaudio), ShadowToast.getTextOfLatestToast());
        assertFalse(PlayAudio.m_keep_running);
    }

    @Test
    public void fileThatIsGoneIsNotPlayed() throws Exception {
        open(second);
        assertTrue(first.delete());
        // Moves from b.wav to the now deleted a.wav, on whichever side of it a.wav is listed.
        click(SimpleFileM.paths.indexOf(first.getPath()) == 0 ? R.id.mBackForward : R.id.mForward);
        click(R.id.mPlay);
        assertEquals(player.getString(R.string.badaudio), ShadowToast.getTextOfLatestToast());
        assertFalse(PlayAudio.m_keep_running);
        // Nothing may reach the track, not even the start of the file.
        assertEquals(0, playedBytes());
    }
}
