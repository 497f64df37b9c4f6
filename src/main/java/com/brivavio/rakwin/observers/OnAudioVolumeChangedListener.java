/*
 * Callback that receives a stream and its current volume after a change.
 */
package com.brivavio.rakwin.observers;

public interface OnAudioVolumeChangedListener{
    void onAudioVolumeChanged(int stream, int currentVolume);
}
