// Stand-in for the com.af.audio player library's listener: the callbacks JniRecorder implements.
package com.af.audio;

import android.net.Uri;

public interface IAudioPlayListener {
    void onStart(Uri uri);

    void onStop(Uri uri);

    void onComplete(Uri uri);
}
