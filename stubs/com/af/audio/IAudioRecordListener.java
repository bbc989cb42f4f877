// Stand-in for the com.af.audio recorder library's listener: the callbacks JniRecorder implements.
package com.af.audio;

import android.net.Uri;

public interface IAudioRecordListener {
    void initTipView();

    void setCancelTipView();

    void setRecordingTipView();

    void setAudioShortTipView();

    void setTimeoutTipView(int counter);

    void destroyTipView();

    void onStartRecord();

    void onFinish(Uri audioPath, int duration);

    void onAudioDBChanged(int db);
}
