/*
 * Watches system settings for changes and passes them, for one audio stream, to a listener through
 * an AudioVolumeContentObserver. register has to come before unregister, and unregister does
 * nothing when no observer is held.
 */
package com.brivavio.rakwin.observers;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;

public class AudioVolumeObserver {
    private final AudioManager mAudioManager;
    private final Context mContext;
    private AudioVolumeContentObserver mAudioVolumeContentObserver;

    public AudioVolumeObserver(@NonNull Context context) {
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void register(int stream, @NonNull OnAudioVolumeChangedListener listener) {
        // The no-argument Handler binds to the calling thread's Looper, so register must run on a
        // thread that has one, such as the main thread.
        Handler handler = new Handler();
        mAudioVolumeContentObserver = new AudioVolumeContentObserver(handler, mAudioManager, stream, listener);
        mContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mAudioVolumeContentObserver);
    }

    public void unregister() {
        if (mAudioVolumeContentObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mAudioVolumeContentObserver);
            mAudioVolumeContentObserver = null;
        }
    }
}
