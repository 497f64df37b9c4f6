/*
 * On the user-present broadcast, and only once a beacon instance ID is stored, calls
 * ActionManager's restoreStopping and stopAlarm. It then either applies a changed global
 * protection setting to BeaconForegroundService or resets BeaconApplication.alarmSounded.
 * Protection defaults to on when the preference is absent. A start action is sent only if the
 * monitor reports the service stopped, and a stop action is sent whenever protection is off.
 */
package com.brivavio.rakwin.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.brivavio.rakwin.actions.ActionManager;
import com.brivavio.rakwin.activities.SettingsActivity;
import com.brivavio.rakwin.beacons.BeaconApplication;
import com.brivavio.rakwin.config.AppConfigManager;
import com.brivavio.rakwin.services.BeaconForegroundService;
import com.brivavio.rakwin.services.BeaconForegroundServiceMonitor;

public class PhoneUnlockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // If beacon instance id not set, no reason to go on
        if("".equals(AppConfigManager.getInstance(context).getBeaconInstanceIDFromSharedSettings())){
            return;
        }

        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            // Restore application data
            ActionManager.getInstance().restoreStopping();

            // Reset the Beacon detection
            ActionManager.getInstance().stopAlarm();

            // Restore global protection status if settings have changed
            if(BeaconApplication.globalProtectionStatusChanged) {
                // Cleared before acting so that the change is applied on this unlock only.
                BeaconApplication.globalProtectionStatusChanged = false;

                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                final boolean enableGlobalProtection = settings.getBoolean(SettingsActivity.PREFERENCE_ENABLE_GLOBAL_PROTECTION, true);

                // Start or stop the Service accordingly
                final Intent serviceIntent = new Intent(context, BeaconForegroundService.class);
                if (enableGlobalProtection) {
                    // If protection is on and the service is already running, the intent carries
                    // no action, and onStartCommand's switch ignores it.
                    if(BeaconForegroundServiceMonitor.getInstance().getServiceStatus() == BeaconForegroundServiceMonitor.SERVICE_STOPPED) {
                        serviceIntent.setAction(BeaconForegroundService.ACTION_START_FOREGROUND_SERVICE);
                    }
                } else {
                    serviceIntent.setAction(BeaconForegroundService.ACTION_STOP_FOREGROUND_SERVICE);
                }

                // Send order to foreground service
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26, a service started while the app may be in the background must
                    // be started with startForegroundService.
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            }
            else {
                // Reached only when the protection setting has not changed.
                BeaconApplication.alarmSounded = false;
            }
        }
    }
}
