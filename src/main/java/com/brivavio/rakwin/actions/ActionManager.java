/*
 * Holds one shared instance that triggers device-level responses: a looping alarm at full music
 * volume through the speakerphone, an immediate screen lock, and a repeating broadcast that closes
 * system dialogs while a config flag is set. init must run before any other call, because every
 * other method uses the context, policy manager or handler it fills in. preventStopping sets the
 * flag and starts the loop. restoreStopping clears the flag and drops any pending post, and the
 * loop also ends on its own once it reads the flag as false.
 */
package com.brivavio.rakwin.actions;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.brivavio.rakwin.R;
import com.brivavio.rakwin.config.AppConfigManager;
import com.brivavio.rakwin.receivers.RakwinDeviceAdmin;

/**
 * This manager is used for performing various action across the app
 */

public class ActionManager {

    private static ActionManager sharedInstance;

    private int previousAudioMode;

    private Context mContext;
    private ComponentName mDeviceAdmin;
    private DevicePolicyManager mPolicyManager;

    private MediaPlayer mp;

    private long preventStoppingFrequency;
    private Handler preventStoppingHandler;

    /**
     * Each run closes open system dialogs and then reposts itself after preventStoppingFrequency
     * milliseconds, but only while the config flag is still true, so clearing the flag ends the
     * loop after at most one more run.
     */
    private Runnable preventStoppingLoop = new Runnable() {
        public void run() {

            if(AppConfigManager.getInstance(mContext).getPowerOptionsDisabling()) {
                Intent dialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                mContext.sendBroadcast(dialog);

                preventStoppingHandler.postDelayed(preventStoppingLoop, preventStoppingFrequency);
            }
        }
    };

    private ActionManager() {}

    public void init(Context context) {
        mContext = context;

        mPolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdmin = new ComponentName(context, RakwinDeviceAdmin.class);

        preventStoppingHandler = new Handler();

        try {
            // The frequency is read from config as a string. If parsing fails, the exception is
            // swallowed and the field keeps its default of 0, so the loop reposts with no delay.
            preventStoppingFrequency = Long.parseLong(
                    AppConfigManager
                            .getInstance(mContext)
                            .getConfigProperty("rakwin_close_system_dialogs_frequency", mContext)
            );
        }
        catch(Exception ex) { }
    }

    public static ActionManager getInstance() {
        if(sharedInstance == null)
            sharedInstance = new ActionManager();

        return sharedInstance;
    }

    public void startAlarm() {

        // Any failure in these steps is swallowed, so the alarm simply does not sound and the
        // caller gets no error.
        try {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

            // Set volume
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                    AudioManager.FLAG_VIBRATE | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

            // The current mode is saved before switching so that stopAlarm can restore it.
            previousAudioMode = audioManager.getMode();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);

            mp = MediaPlayer.create(mContext, R.raw.alarm);
            mp.setLooping(true);
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.start();
        } catch(Exception ex) { }
    }

    public void stopAlarm() {
        // Returns early if startAlarm never created a player.
        if(mp == null) {
            return;
        }

        try {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(previousAudioMode);

            mp.stop();
        } catch(Exception ex) { }
        finally {
            // Release runs even if restoring the audio settings or stopping playback throws, so
            // the player's resources are still freed.
            mp.release();
        }
    }

    public void lockScreen() {
        // Locking needs this app's device admin receiver to be active; otherwise the call returns
        // without doing anything.
        if(!isAdminActive()) {
            return;
        }

        mPolicyManager.lockNow();
    }

    public void preventStopping() {
        AppConfigManager.getInstance(mContext).setPowerOptionsDisabling(true);

        preventStoppingHandler.postDelayed(preventStoppingLoop, preventStoppingFrequency);
    }

    public void restoreStopping() {
        AppConfigManager.getInstance(mContext).setPowerOptionsDisabling(false);

        // Passing null removes every pending callback and message on this handler, including a
        // queued run of the loop.
        preventStoppingHandler.removeCallbacksAndMessages(null);
    }

    private boolean isAdminActive() {
        return mPolicyManager.isAdminActive(mDeviceAdmin);
    }
}
