/*
 * Turns settings-change notifications into volume callbacks for one audio stream. Each onChange
 * reads the stream's volume again and calls the listener only when it differs from the last value.
 * The last value starts as the volume at construction time, so other settings changes and repeats
 * of the same volume produce no callback.
 */
package com.brivavio.rakwin.observers;

import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.support.annotation.NonNull;

/**
 * Told of every system settings change; reports the watched stream's volume to the listener
 * when it differs from the last one seen.
 */
public class AudioVolumeContentObserver extends ContentObserver {
    private final OnAudioVolumeChangedListener mListener;
    private final AudioManager mAudioManager;
    private final int mAudioStream;
    private int mLastVolume;

    public AudioVolumeContentObserver(@NonNull Handler handler, @NonNull AudioManager audioManager, int audioStream,
                                      @NonNull OnAudioVolumeChangedListener listener) {
        super(handler);
        mAudioManager = audioManager;
        mAudioStream = audioStream;
        mListener = listener;
        mLastVolume = audioManager.getStreamVolume(audioStream);
    }

    @Override
    public void onChange(boolean selfChange) {
        int currentVolume = mAudioManager.getStreamVolume(mAudioStream);
        if (currentVolume != mLastVolume) {
            mLastVolume = currentVolume;
            mListener.onAudioVolumeChanged(mAudioStream, currentVolume);
        }
    }
}
