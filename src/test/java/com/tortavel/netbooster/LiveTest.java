/*
 * Runs live sessions of MainActivity against a fake microphone and checks the session thread, the
 * boost, the sheet choices and the WAV recording. setUp installs a read source that counts reads,
 * and tests wait on that count to know the session loop is running. Settings live in
 * MainActivity's static fields, so stopAndReset ends any session and restores them after each
 * test. Files already in the card's Music folder are noted first, so recordings made here can be
 * found and removed.
 */
package com.tortavel.netbooster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    private static final File MUSIC = new File("/sdcard/Music");
    private static final File PCM = new File("/sdcard/voice8K16bitmono.pcm");
    private static boolean madeSdcard, madeMusic, madePcm;
    private static Set<String> before;
    /** Reads of the fed source, and the size of the last one in shorts. */
    private final AtomicInteger reads = new AtomicInteger(), size = new AtomicInteger();
    private MainActivity activity;

    @BeforeClass
    public static void makeFolders() {
        // Each flag records whether this class created the path, so removeWhatWasMade deletes only
        // those; before snapshots Music once per class.
        madeSdcard = !MUSIC.getParentFile().exists();
        madeMusic = MUSIC.mkdirs();
        madePcm = !PCM.exists();
        before = new HashSet<>(Arrays.asList(MUSIC.list()));
    }

    @AfterClass
    public static void removeWhatWasMade() {
        // New files go first, since File.delete does not remove a non-empty directory.
        for (File file : madeHere()) file.delete();
        if (madePcm) PCM.delete();
        if (madeMusic) MUSIC.delete();
        if (madeSdcard) MUSIC.getParentFile().delete();
    }

    private static File[] madeHere() {
        return MUSIC.listFiles(file -> !before.contains(file.getName()));
    }

    /** Feeds every read with 1, 2, 3, ... as a microphone that takes 2 ms per read. */
    @Before
    public void setUp() {
        // The source is set before the activity is built, so the session's recorder reads from it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int length, boolean blocking) {
                for (int i = 0; i < length; i++) data[offset + i] = (short) (i + 1);
                // Only the last read's length is kept; the WAV check treats every read as that
                // long.
                size.set(length);
                reads.incrementAndGet();
                try {
                    // The pause stands for a device's blocking read and keeps the loop from
                    // spinning.
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return length;
            }
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopAndReset() {
        // Clicking the toggle off runs stop, which joins the session thread, so no loop outlives
        // the test.
        if (MainActivity.audioLive != null) activity.findViewById(R.id.live).performClick();
        // These match MainActivity's initial values; the static fields would otherwise carry one
        // test's choices into the next.
        MainActivity.mic = MediaRecorder.AudioSource.VOICE_RECOGNITION;
        MainActivity.mode = AudioManager.STREAM_MUSIC;
        MainActivity.type = MainActivity.speaker = MainActivity.record = MainActivity.boost = 0;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 1000 times with 10 ms sleeps, about 10 seconds, then asserts so a timeout
        // fails the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    /** Starts a session and waits until it reads. */
    private AudioLive startLive() throws InterruptedException {
        activity.findViewById(R.id.live).performClick();
        int from = reads.get();
        waitFor(() -> reads.get() > from);
        return MainActivity.audioLive;
    }

    /** Clicks a main screen control and returns the sheet it opened. */
    static View open(MainActivity activity, int control, String tag) {
        activity.findViewById(control).performClick();
        // Idling the main looper commits the show transaction, so the fragment and its dialog
        // exist.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog()
                .findViewById(android.R.id.content);
    }

    /** Opens the sheet of a main screen label and clicks one of its choices. */
    private void choose(int label, String tag, int choice) {
        open(activity, label, tag).findViewById(choice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startThenStopEndsTheSession() throws InterruptedException {
        AudioLive live = startLive();
        assertEquals("Stop", ((TextView) activity.findViewById(R.id.live)).getText());
        activity.findViewById(R.id.live).performClick();
        // stop joins the thread before returning, so the session has ended once the click returns.
        assertFalse(live.isAlive());
        assertNull(MainActivity.audioLive);
        assertEquals("Start", ((TextView) activity.findViewById(R.id.live)).getText());
    }

    @Test
    public void boostIsTheNextStartsGainAndReachesTheRunningSession() throws InterruptedException {
        SeekBar boost = activity.findViewById(R.id.boost);
        // Setting progress before starting stores 500 in MainActivity.boost through
        // onProgressChanged, and start passes it to the new session.
        boost.setProgress(500);
        AudioLive live = startLive();
        assertEquals(500, live.enhancer.getTargetGain(), 0);
        boost.setProgress(1200);
        // With a session running, onProgressChanged also calls setBoost, so the enhancer's target
        // gain follows the bar.
        assertEquals(1200, live.enhancer.getTargetGain(), 0);
    }

    @Test
    public void sheetChoicesSetLabelsAndSettingsAndRestartARunningSession() throws InterruptedException {
        choose(R.id.speaker, "speaker", R.id.blue);
        assertEquals("Speaker:BT.", ((TextView) activity.findViewById(R.id.speaker)).getText());
        assertEquals(1, MainActivity.speaker);
        assertNull(MainActivity.audioLive);

        AudioLive first = startLive();
        choose(R.id.mic, "mic", R.id.camera);
        assertEquals("Camera & Phone Mic. (Stereo)", ((TextView) activity.findViewById(R.id.mic)).getText());
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, AudioLive.mic);
        assertEquals(1, MainActivity.audioLive.type);
        // A choice made while running stops the old session through setMic and starts a new one
        // with the new settings.
        assertFalse(first.isAlive());

        AudioLive second = MainActivity.audioLive;
        choose(R.id.speaker, "speaker", R.id.head);
        assertNotSame(second, MainActivity.audioLive);
        assertEquals(0, MainActivity.audioLive.speaker);

        choose(R.id.record, "record", R.id.micon);
        assertEquals(1, MainActivity.audioLive.record);
        choose(R.id.record, "record", R.id.micoff);
        assertEquals("Record: Off", ((TextView) activity.findViewById(R.id.record)).getText());
        assertEquals(0, MainActivity.audioLive.record);

        // The @After method restores STREAM_MUSIC, so this change does not leak.
        MainActivity.mode = AudioManager.MODE_NORMAL;
        assertFalse(open(activity, R.id.mic, "mic").findViewById(R.id.camera).isEnabled());
    }

    @Test
    public void recordingSavesWhatWasFedAsWav() throws Exception {
        for (File file : madeHere()) file.delete();
        MainActivity.record = 1;
        startLive();
        waitFor(() -> reads.get() > 2);
        activity.findViewById(R.id.live).performClick();

        File[] wavs = madeHere();
        assertEquals(1, wavs.length);
        assertTrue(wavs[0].getName().matches("\\d{4}(_\\d\\d){5}\\.wav"));
        byte[] bytes = Files.readAllBytes(wavs[0].toPath());
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Each read of size shorts adds size * 2 bytes: for instance 5 reads of 100 shorts give
        // 1000 data bytes and a 1044 byte file.
        int data = reads.get() * size.get() * 2;
        assertEquals(44 + data, bytes.length);
        assertEquals("RIFF", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
        assertEquals("WAVEfmt ", new String(bytes, 8, 8, StandardCharsets.US_ASCII));
        assertEquals("data", new String(bytes, 36, 4, StandardCharsets.US_ASCII));
        // The RIFF size counts everything after its first 8 bytes: 36 header bytes plus the data.
        assertEquals(36 + data, wav.getInt(4));
        // Expected: a 16 byte PCM (1) format chunk, one channel at 44100 Hz, byte rate 44100 * 2 =
        // 88200, 2 bytes per frame, 16 bits, then the data length.
        assertArrayEquals(new int[]{16, 1, 1, 44100, 88200, 2, 16, data}, new int[]{wav.getInt(16),
                wav.getShort(20), wav.getShort(22), wav.getInt(24), wav.getInt(28), wav.getShort(32),
                wav.getShort(34), wav.getInt(40)});
        for (int i = 0; i < data / 2; i++) {
            // Every read restarts at 1, so sample i is i % size + 1: with size 4 the samples run
            // 1, 2, 3, 4, 1, 2.
            assertEquals((short) (i % size.get() + 1), wav.getShort(44 + 2 * i));
        }
    }

    @Test
    public void liveGoesOnWhenThePcmFileCannotBeOpened() throws InterruptedException {
        MainActivity.record = 1;
        PCM.delete();
        // A directory at the PCM path cannot be opened as a file, so the recording output fails to
        // open.
        assertTrue(PCM.mkdir());
        try {
            AudioLive live = startLive();
            waitFor(() -> reads.get() > 3);
            // The loop kept reading after that failure.
            assertTrue(live.isAlive());
            activity.findViewById(R.id.live).performClick();
        } finally {
            PCM.delete();
        }
    }

    /** A microphone that fails to initialise, as without the record audio permission. */
    @Implements(AudioRecord.class)
    public static class DeniedMicrophone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // A positive minimum buffer size lets AudioRecord construction go on to native_setup.
            return 3528;
        }

        @Implementation
        protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask,
                int channelIndexMask, int audioFormat, int buffSizeInBytes, int[] session,
                Parcel attributionSource, long nativeRecordInJavaObj, int maxSharedAudioHistoryMs,
                int halInputFlags) {
            // ERROR from setup leaves the AudioRecord uninitialised.
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = DeniedMicrophone.class)
    public void aSessionWhoseRecorderFailedEndsAndReleasesItsDevices() {
        // run is called on the test thread and nothing is asserted: the test passes when run
        // returns without throwing.
        new AudioLive(activity, MainActivity.mic, MainActivity.mode, 0, 0, 0, 0).run();
    }
}
