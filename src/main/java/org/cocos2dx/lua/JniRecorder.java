/*
 * Drives voice recording and playback through the AudioRecordManager and AudioPlayManager
 * singletons. Static entry points post Messages to the static recorderHandler, and
 * JniRecorderHandler runs the matching instance method on the Looper of the thread that built
 * JniRecorder. Results flow back through the native callbacks: a finished recording reports its
 * file path, and playback reports start, stop and completion. The constructor must run first.
 * onInitRecorder must come before recording, because it sets the save path, the MAX_VOICE_TIME
 * limit and the listener that reports finished files.
 */
package org.cocos2dx.lua;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.af.audio.AudioPlayManager;
import com.af.audio.AudioRecordManager;
import com.af.audio.IAudioPlayListener;
import com.af.audio.IAudioRecordListener;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class JniRecorder {
    /**
     * These codes are scoped to JniRecorderHandler. JniGameLogic reuses 1005 and 1006 on its own
     * handler.
     */
    public final static int MSG_ON_START_RECORD = 1001;
    public final static int MSG_ON_STOP_RECORD = 1002;
    public final static int MSG_ON_INIT_RECORDER = 1003;
    public final static int MSG_ON_START_PLAY_RECORD = 1004;
    public final static int MSG_ON_REQUEST_AUDIO_PERMISSION = 1005;
    public final static int MSG_ON_STOP_PLAY_RECORD = 1006;

    private final static int MAX_VOICE_TIME = 15;

    /**
     * Shared by all static posters and replaced by each new JniRecorder.
     */
    static JniRecorderHandler recorderHandler;
    private Activity context;

    private List<File> mListData = new ArrayList<>();
    private AudioManager mAudioManager = null;

    private File mAudioDir;

    private static native void nativeOnRecordFinish(String str);

    private static native void nativeOnAudioPlayStart();

    private static native void nativeOnAudioPlayStop();

    private static native void nativeOnAudioPlayComplete();

    private int maxVolume = 0;
    private int currentVolume = 0;

    public JniRecorder(Activity context) {
        this.context = context;
        // Must be created on a thread with a Looper, because the no-argument Handler binds to that
        // thread's Looper.
        recorderHandler = new JniRecorderHandler();

        mAudioManager = ((AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE));
        // Snapshots of the music stream volume. currentVolume is refreshed again each time
        // playback starts.
        maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static void onStartRecord() {
        Message message = new Message();
        message.what = MSG_ON_START_RECORD;
        Bundle bundle = new Bundle();
        message.setData(bundle);
        recorderHandler.sendMessage(message);
    }

    public static void onStopRecord() {
        Message message = new Message();
        message.what = MSG_ON_STOP_RECORD;
        Bundle bundle = new Bundle();
        message.setData(bundle);
        recorderHandler.sendMessage(message);
    }

    public static void onInitRecorder(String path) {
        Message message = new Message();
        message.what = MSG_ON_INIT_RECORDER;
        Bundle bundle = new Bundle();
        bundle.putString("SAVE_PATH", path);
        message.setData(bundle);
        recorderHandler.sendMessage(message);
    }

    public static void onPlayRecord(String path) {
        Message message = new Message();
        message.what = MSG_ON_START_PLAY_RECORD;
        Bundle bundle = new Bundle();
        bundle.putString("AUDIO_PATH", path);
        message.setData(bundle);
        recorderHandler.sendMessage(message);
    }

    public static void onRequestAudioPermission() {
        Message message = new Message();
        message.what = MSG_ON_REQUEST_AUDIO_PERMISSION;
        Bundle bundle = new Bundle();
        message.setData(bundle);
        recorderHandler.sendMessage(message);
    }

    public static void onStopPlayRecord() {
        Message message = new Message();
        message.what = MSG_ON_STOP_PLAY_RECORD;
        // Unlike the other posters, this sends no Bundle; the handler reads none for this code.
        recorderHandler.sendMessage(message);
    }

    public void requestAudioPermission() {
        String[] permissions = {
                Manifest.permission.RECORD_AUDIO,
        };
        // Uses request code 1. The grant result goes to the activity's onRequestPermissionsResult,
        // not to this class.
        ActivityCompat.requestPermissions(this.context, permissions, 0x00000001);
    }

    public void initRecorder(String path) {
        AudioRecordManager.getInstance(this.context).setAudioSavePath(path);
        initAudioManager();
    }

    public void startRecord() {
        PackageManager pm = this.context.getPackageManager();
        boolean permission = (PackageManager.PERMISSION_GRANTED == pm.checkPermission("android.permission.RECORD_AUDIO", this.context.getPackageName()));

        // Without the permission, this call only asks for it and does not start recording
        // afterward. A later onStartRecord is needed once the permission is granted.
        if (!permission) {
            requestAudioPermission();
        } else {
            AudioRecordManager.getInstance(context).startRecord();
            Log.d("jinRecorder", "jniRecorder: start record !!!!");
        }
    }

    public void stopRecord() {
        AudioRecordManager.getInstance(context).stopRecord();
        Log.d("jinRecorder", "jniRecorder: stop record !!!!");
    }

    /**
     * Queries the shared player directly on the caller's thread, bypassing the handler.
     */
    public static boolean isPlayingSound() {
        return AudioPlayManager.getInstance().isPlaying();
    }

    public void playRecord(String path) {
        Log.d("jinRecorder", "jniRecorder: playRecord !!!!" + path);

        // Stops any clip that is already playing, so at most one recording plays at a time through
        // the shared player.
        AudioPlayManager.getInstance().stopPlay();
        Uri audioPath = Uri.fromFile(new File(path));
        AudioPlayManager.getInstance().startPlay(context, audioPath, new IAudioPlayListener() {
            @Override
            public void onStart(Uri uri) {
                nativeOnAudioPlayStart();
                // This runs inside the player's start callback, so the value reflects the volume
                // at the moment playback began.
                currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }

            @Override
            public void onStop(Uri uri) {
                nativeOnAudioPlayStop();
            }

            @Override
            public void onComplete(Uri uri) {
                nativeOnAudioPlayComplete();
            }
        });
        Log.d("jinRecorder", "jniRecorder: play record !!!!");
    }

    public void stopPlayRecord() {
        AudioPlayManager.getInstance().stopPlay();
    }


    private void initAudioManager() {
        // Passes MAX_VOICE_TIME, which is 15, as the recording length limit.
        AudioRecordManager.getInstance(this.context).setMaxVoiceDuration(MAX_VOICE_TIME);
        AudioRecordManager.getInstance(this.context).setAudioRecordListener(new IAudioRecordListener() {
            @Override
            public void initTipView() {

            }

            @Override
            public void setCancelTipView() {

            }


            @Override
            public void setRecordingTipView() {

            }


            @Override
            public void setAudioShortTipView() {

            }


            @Override
            public void setTimeoutTipView(int counter) {

            }

            @Override
            public void destroyTipView() {

            }

            @Override
            public void onStartRecord() {
            }


            @Override
            public void onFinish(Uri audioPath, int duration) {
                Log.d("jinRecorder", "jniRecorder: onFinish !!!!");
                File audioFile = new File(audioPath.getPath());
                // Native code is told about a recording only if its file exists on disk. Otherwise
                // the finish is dropped silently.
                if (audioFile.exists()) {
                    nativeOnRecordFinish(audioPath.getPath());
                }
            }

            @Override
            public void onAudioDBChanged(int db) {

            }
        });
    }


    /**
     * Returns null for null or empty input. Otherwise it returns two lowercase hex digits per
     * byte.
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking removes sign extension, so byte -1 becomes 255 and prints as ff instead of
            // ffffffff.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Single-digit values get a leading zero, so 0x0a prints as 0a and the output is
            // always 2 × length characters.
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    public static String getFileMD5(File file) {
        // Missing paths and directories return null before any reading starts.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Only the bytes actually read are fed to the digest, so a short final chunk is hashed
            // correctly.
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            // Any read or digest failure returns null, just as a missing file does.
            e.printStackTrace();
            return null;
        }
        // An MD5 digest is 16 bytes, so the result is 32 hex characters.
        return bytesToHexString(digest.digest());
    }

    @SuppressLint("HandlerLeak")
    public class JniRecorderHandler extends Handler {
        /**
         * Runs on the handler's Looper thread, so all recorder and player calls happen there in
         * the order they were posted. Codes not listed are ignored.
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ON_START_RECORD:
                    startRecord();
                    break;
                case MSG_ON_STOP_RECORD:
                    stopRecord();
                    break;
                case MSG_ON_INIT_RECORDER:
                    Bundle initBundle = msg.getData();
                    String path = initBundle.getString("SAVE_PATH");
                    initRecorder(path);
                    break;
                case MSG_ON_START_PLAY_RECORD:
                    Bundle playBundle = msg.getData();
                    String audio_path = playBundle.getString("AUDIO_PATH");
                    playRecord(audio_path);
                    break;
                case MSG_ON_REQUEST_AUDIO_PERMISSION:
                    requestAudioPermission();
                    break;
                case MSG_ON_STOP_PLAY_RECORD:
                    stopPlayRecord();
                    break;
            }
            super.handleMessage(msg);
        }

        public JniRecorderHandler() {
        }

        /**
         * Binds to an explicit Looper instead of the current thread's Looper.
         */
        JniRecorderHandler(Looper look) {
            super(look);
        }
    }
}
