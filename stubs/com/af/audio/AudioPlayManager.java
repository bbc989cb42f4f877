// Stand-in for the com.af.audio player library: plays a recording with MediaPlayer.
package com.af.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

public class AudioPlayManager {
    private static final AudioPlayManager instance = new AudioPlayManager();

    private MediaPlayer player;
    private IAudioPlayListener listener;
    private Uri uri;

    public static AudioPlayManager getInstance() {
        return instance;
    }

    /** Plays uri; the listener hears onStart now, then onComplete at its end or onStop on stopPlay. */
    public void startPlay(Context context, Uri uri, IAudioPlayListener listener) {
        stopPlay();
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(context, uri);
            mp.prepare();
        } catch (IOException e) {
            Log.e("AudioPlayManager", "cannot play " + uri, e);
            mp.release();
            return;
        }
        mp.setOnCompletionListener(p -> {
            if (p == player) {
                release();
                listener.onComplete(uri);
            }
        });
        player = mp;
        this.listener = listener;
        this.uri = uri;
        mp.start();
        listener.onStart(uri);
    }

    public void stopPlay() {
        if (player != null) {
            IAudioPlayListener l = listener;
            Uri u = uri;
            release();
            l.onStop(u);
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    private void release() {
        player.release();
        player = null;
        listener = null;
        uri = null;
    }
}
