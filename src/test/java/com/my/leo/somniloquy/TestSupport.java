package com.my.leo.somniloquy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Shared set-up for the tests: fresh static state, permissions, a scripted microphone, WAV files. */
final class TestSupport {
    private TestSupport() {
    }

    /** Statics outlive a test; the app's threads of an earlier test are told to end first. */
    static void resetApp() throws InterruptedException {
        ForegroundService.isRecording = false;
        ForegroundService.isRecordPend = false;
        ForegroundService.isShowDB = false;
        PlayAudio.m_keep_running = false;
        PlayAudio.isPlayPause = false;
        Thread.sleep(50);
        ForegroundService.RTC_Handler.removeCallbacksAndMessages(null);
        ForegroundService.rtc_ss = ForegroundService.rtc_mm = ForegroundService.rtc_hh = 0;
        ForegroundService.time_str = "00:00:00";
        SleepMain.dB_Str = "dB";
        SleepMain.file_information = "Record does not start.";
        SimpleFileM.paths.clear();
        SimpleFileM.file_view_position = 0;
        AudioSettings.set_stop_time = 0;
        AudioSettings.dn_counter = 0;
        AudioSettings.dblevel = 50;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    }

    static File recordDir() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "SleepRecord");
    }

    /** Moves the main looper's clock on one second at a time, giving the app's threads real time between. */
    static void tick(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(30);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A microphone whose level the test sets: every sample of a buffer is that amplitude. While a
     * recording runs, the first {@code loudReads} buffers are loud and the rest quiet.
     */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        volatile short level;
        volatile int loudReads;
        final AtomicInteger recordedReads = new AtomicInteger();

        Microphone install() {
            ShadowAudioRecord.setSource(this);
            return this;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            short value = level;
            if (ForegroundService.isRecording)
                value = recordedReads.getAndIncrement() < loudReads ? LOUD : QUIET;
            ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    .put(fill(size / 2, value));
            try {
                Thread.sleep(1);
            } catch (InterruptedException ignored) {
            }
            return size;
        }
    }

    /** 60 dB and 20 dB on the meter's scale, against the 52 dB default threshold. */
    static final short LOUD = 1000, QUIET = 10;

    static short[] fill(int count, short value) {
        short[] samples = new short[count];
        java.util.Arrays.fill(samples, value);
        return samples;
    }

    static int readIntLE(byte[] bytes, int at) {
        return ByteBuffer.wrap(bytes, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** A mono 16-bit WAV file in the record folder with the given PCM data. */
    static File writeWav(String name, int sampleRate, byte[] pcm) throws IOException {
        File dir = recordDir();
        dir.mkdirs();
        File file = new File(dir, name);
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(sampleRate)
                .putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(pcm);
        }
        return file;
    }
}
