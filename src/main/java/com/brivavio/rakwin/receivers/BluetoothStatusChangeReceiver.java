package com.brivavio.rakwin.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import com.brivavio.rakwin.activities.SettingsActivity;
import com.brivavio.rakwin.services.BeaconForegroundService;

/**
 * Starts the foreground service when Bluetooth is turned on (if global protection is on and the
 * service can be started) and stops it when Bluetooth is turned off.
 */
public class BluetoothStatusChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        Intent serviceIntent = new Intent(context, BeaconForegroundService.class);

        if (state == BluetoothAdapter.STATE_ON) {
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SettingsActivity.PREFERENCE_ENABLE_GLOBAL_PROTECTION, true)
                    || !BeaconForegroundService.serviceCanBeStarted(context)) {
                return;
            }
            serviceIntent.setAction(BeaconForegroundService.ACTION_START_FOREGROUND_SERVICE);
        } else if (state == BluetoothAdapter.STATE_OFF) {
            serviceIntent.setAction(BeaconForegroundService.ACTION_STOP_FOREGROUND_SERVICE);
        } else {
            // Turning on or off: wait for the final state
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
