// Stand-in for the com.af.audio recorder library: records the microphone with AudioRecord (8 kHz mono
// 16-bit) and writes an AMR-NB file (mode 7, 12.2 kbit/s) through AmrEncoder.
package com.af.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.kvh.media.amr.AmrEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class AudioRecordManager {
    private static final int RATE = 8000;
    private static final int FRAME = 160;
    private static final AudioRecordManager instance = new AudioRecordManager();

    private String savePath;
    private int maxSeconds = 60;
    private IAudioRecordListener listener;
    private volatile Thread worker;

    public static AudioRecordManager getInstance(Context context) {
        return instance;
    }

    public void setAudioSavePath(String path) {
        savePath = path;
    }

    public void setMaxVoiceDuration(int seconds) {
        maxSeconds = seconds;
    }

    public void setAudioRecordListener(IAudioRecordListener listener) {
        this.listener = listener;
    }

    /** Starts recording on a worker thread, unless a recording is running. */
    public void startRecord() {
        if (worker != null) {
            return;
        }
        File file = new File(savePath, System.currentTimeMillis() + ".amr");
        IAudioRecordListener l = listener;
        Handler main = new Handler(Looper.getMainLooper());
        Thread t = new Thread(() -> record(file, l, main), "AudioRecordManager");
        worker = t;
        t.start();
        if (l != null) {
            l.onStartRecord();
        }
    }

    public void stopRecord() {
        worker = null;
    }

    /** Records until stopRecord or the max duration, then tells onFinish on the main thread. */
    private void record(File file, IAudioRecordListener l, Handler main) {
        Thread self = Thread.currentThread();
        int bufferSize = Math.max(FRAME * 2, AudioRecord.getMinBufferSize(RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        short[] pcm = new short[FRAME];
        byte[] amr = new byte[64];
        int samples = 0;
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
            AmrEncoder.init(0);
            recorder.startRecording();
            while (worker == self && samples < maxSeconds * RATE) {
                int n = 0;
                while (n < FRAME && worker == self) {
                    int read = recorder.read(pcm, n, FRAME - n);
                    if (read < 0) {
                        throw new IOException("AudioRecord.read " + read);
                    }
                    n += read;
                }
                if (n < FRAME) {
                    break;
                }
                out.write(amr, 0, AmrEncoder.encode(7, pcm, amr));
                samples += FRAME;
            }
        } catch (IOException e) {
            Log.e("AudioRecordManager", "recording failed", e);
        } finally {
            recorder.release();
            if (worker == self) {
                worker = null;
            }
        }
        int seconds = samples / RATE;
        if (l != null) {
            main.post(() -> l.onFinish(Uri.fromFile(file), seconds));
        }
    }
}
