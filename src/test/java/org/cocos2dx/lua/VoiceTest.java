/*
 * Tests voice recording, playback, amplification and hashing through JniRecorder and AmrUtils.
 * record feeds ShadowAudioRecord a generated 440 Hz sine at 8000 samples per second, records into
 * a temporary folder, optionally stops after limit samples, and learns the file from the engine's
 * finish callback. decode reads the file as a 6-byte header followed by 32-byte AMR frames, each
 * decoding to 160 samples, and rms measures samples 1600 to 6399.
 */
package org.cocos2dx.lua;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import io.kvh.media.amr.AmrDecoder;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * JUnit deletes the folder after each test, so no recordings are left behind.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private Activity activity;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        EngineShadows.freshStart();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void end() {
        // The audio source is static, so it is cleared to keep the next test from reading this
        // generator.
        ShadowAudioRecord.clearSource();
    }

    /** RECORD_AUDIO is granted (manifest). Records a 440 Hz sine of amplitude amp; the source gives `limit` samples, then none; stopped by the engine if stop. */
    private File record(int limit, boolean stop, int amp) throws Exception {
        AtomicInteger pos = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                // Past limit, the source yields and returns zero samples, so the reader gets no
                // new audio.
                if (pos.get() >= limit) {
                    Thread.yield();
                    return 0;
                }
                // Sample i is amp * sin(2π * 440 * i / 8000), about 18.2 samples per cycle; pos
                // carries the phase across reads.
                for (int i = 0; i < n; i++) a[off + i] = (short) (amp * Math.sin(pos.getAndIncrement() * 2 * Math.PI * 440 / 8000));
                return n;
            }
        });
        JniRecorder.onInitRecorder(tmp.getRoot() + "/voice");
        JniRecorder.onStartRecord();
        shadowOf(Looper.getMainLooper()).idle();
        while (stop && pos.get() < limit) Thread.sleep(10);
        if (stop) JniRecorder.onStopRecord();
        String call = EngineShadows.await("nativeOnRecordFinish ");
        EngineShadows.calls.clear();
        // 21 is the length of "nativeOnRecordFinish " including its space, so the rest is the file
        // path.
        return new File(call.substring(21));
    }

    private static short[] decode(File f) throws Exception {
        byte[] amr = Files.readAllBytes(f.toPath());
        // Frame count is (length - 6) / 32, rounded down; for example, 50 frames give 8000
        // samples.
        short[] pcm = new short[(amr.length - 6) / 32 * 160], frame = new short[160];
        // One decoder state is carried through the frames in order.
        long state = AmrDecoder.init();
        for (int i = 0; i * 160 < pcm.length; i++) {
            byte[] data = new byte[32];
            System.arraycopy(amr, 6 + 32 * i, data, 0, 32);
            AmrDecoder.decode(state, data, frame);
            System.arraycopy(frame, 0, pcm, 160 * i, 160);
        }
        return pcm;
    }

    private static double rms(short[] s) {
        double sum = 0;
        // Skips the first 1600 samples (0.2 s) and averages the next 4800; a sine of amplitude
        // 2000 gives 2000 / √2 ≈ 1414.
        for (int i = 1600; i < 6400; i++) sum += s[i] * s[i];
        return Math.sqrt(sum / 4800);
    }

    @Test
    public void recordsStopsAndDecodesToTheFedSine() throws Exception {
        File f = record(8000, true, 2000);
        byte[] amr = Files.readAllBytes(f.toPath());
        assertEquals("#!AMR\n", new String(amr, 0, 6, "US-ASCII"));
        // 8000 samples at 160 per frame make 50 frames of 32 bytes.
        assertEquals(50 * 32, amr.length - 6);
        short[] pcm = decode(f);
        int crossings = 0;
        // 4800 samples at 8000 per second is 0.6 s, or 264 cycles of 440 Hz, which is 528 sign
        // changes.
        for (int i = 1601; i < 6400; i++) if ((pcm[i] < 0) != (pcm[i - 1] < 0)) crossings++;
        assertEquals(528, crossings, 20);
        assertEquals(1414, rms(pcm), 200);
        // With a source that never ends and no stop, the file still ends at 750 frames, which is
        // 120000 samples or 15 s.
        assertEquals(750 * 32 + 6, record(Integer.MAX_VALUE, false, 2000).length());
    }

    @Test
    public void withoutPermissionAsksAndRecordsNothing() throws Exception {
        // With RECORD_AUDIO no longer requested, it is not granted, so the shell asks for it and
        // must create no file and make no engine call.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
        JniRecorder.onInitRecorder(tmp.getRoot().getPath());
        JniRecorder.onStartRecord();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, tmp.getRoot().list().length);
        assertTrue(EngineShadows.calls.isEmpty());
    }

    @Test
    public void playsStopsAndCompletes() throws Exception {
        File f = tmp.newFile("a.amr");
        // Gives the empty file a duration of 1000 ms and no preparation delay, so playback starts
        // at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(f)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        JniRecorder.onPlayRecord(f.getPath());
        assertNotNull(EngineShadows.await("nativeOnAudioPlayStart"));
        assertTrue(JniRecorder.isPlayingSound());
        JniRecorder.onStopPlayRecord();
        assertNotNull(EngineShadows.await("nativeOnAudioPlayStop"));
        assertFalse(JniRecorder.isPlayingSound());
        JniRecorder.onPlayRecord(f.getPath());
        // Advancing 1100 ms passes the 1000 ms duration, so the completion callback fires and is
        // the last call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("nativeOnAudioPlayComplete", EngineShadows.calls.get(EngineShadows.calls.size() - 1));
        assertFalse(JniRecorder.isPlayingSound());
    }

    @Test
    public void amplifiesSevenfoldAndSkipsAMissingInput() throws Exception {
        File in = record(8000, true, 2000), out = tmp.newFile("loud.amr");
        AmrUtils.change(in.getPath(), out.getPath());
        assertEquals(in.length(), out.length());
        // Amplification is measured as the ratio of RMS values, 7 within 0.7.
        assertEquals(7, rms(decode(out)) / rms(decode(in)), 0.7);
        // 12000 * 7 = 84000 exceeds 32767, the largest short, so the RMS stays high only if
        // samples saturate.
        AmrUtils.change(record(8000, true, 12000).getPath(), out.getPath()); // clamped, not wrapped
        assertTrue(rms(decode(out)) > 20000);
        // The output is preset to one byte; a missing input must leave it untouched.
        Files.write(out.toPath(), new byte[]{1});
        AmrUtils.change(tmp.getRoot() + "/none.amr", out.getPath());
        assertEquals(1, out.length());
    }

    @Test
    public void hashesFilesNotFolders() throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), new byte[3000]);
        // The expected value is the lowercase hex MD5 of 3000 zero bytes, matching what was
        // written; a folder gives null.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(new byte[3000])), JniRecorder.getFileMD5(f));
        assertNull(JniRecorder.getFileMD5(tmp.getRoot()));
    }
}
