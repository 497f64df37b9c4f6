package com.brivavio.rakwin.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.brivavio.rakwin.R;
import com.brivavio.rakwin.activities.HomeActivity;
import com.brivavio.rakwin.beacons.BLEScanner;
import com.brivavio.rakwin.config.AppConfigManager;

/**
 * Foreground service that runs the BLE scan and mirrors its state in
 * BeaconForegroundServiceMonitor.
 */
public class BeaconForegroundService extends Service {

    public static final String ACTION_USER_PRESENT = "ACTION_USER_PRESENT";
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";

    // Notification related data
    private final int SERVICE_ID = 4;
    private final String CHANNEL_ID = "com.superouk.rakwin.services.BeaconForegroundService";
    /**
     * Selects the notification title variant and is not a notification ID.
     */
    private final int NOTIFICATION_SERVICE_DISABLED = 0;
    private final int NOTIFICATION_SERVICE_ENABLED = 1;

    public BeaconForegroundService() {
    }
    /**
     * Returns false when the monitor already reports STARTED or when no beacon instance ID is
     * saved.
     */
    public static boolean serviceCanBeStarted(Context context) {

        // If service is already started, nothing to do
        if (BeaconForegroundServiceMonitor.getInstance().getServiceStatus() == BeaconForegroundServiceMonitor.SERVICE_STARTED){
            return false;
        }
        // If beacon instance id not set, no reason to go on
        return !"".equals(AppConfigManager.getInstance(context).getBeaconInstanceIDFromSharedSettings());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Analyse what needs to be done
        if(intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_START_FOREGROUND_SERVICE:
                    startBeaconForegroundService();
                    break;

                case ACTION_STOP_FOREGROUND_SERVICE:
                    stopBeaconForegroundService();
                    break;

                default:
                    break;
            }
        }

        // Return with start sticky so that the Service is re-initialised if needed
        return START_STICKY;
    }

    /**
     * startForeground runs even with Bluetooth off, and the status becomes STARTED only when
     * scanning begins, so a later start request can try again.
     */
    private void startBeaconForegroundService(){

        // Start the service with a notification stating whether scan is enabled
        boolean enabled = isBluetoothEnabled();
        final Notification notification = getNotification(enabled?NOTIFICATION_SERVICE_ENABLED:NOTIFICATION_SERVICE_DISABLED);
        // SERVICE_ID is reused by stopBeaconForegroundService so its notify replaces this same
        // notification.
        startForeground(SERVICE_ID, notification);
        if(enabled) {
            // Update service status
            BeaconForegroundServiceMonitor.getInstance().setServiceStatus(BeaconForegroundServiceMonitor.SERVICE_STARTED);
            // Start BLE scanner
            BLEScanner.getInstance(getApplicationContext()).startScan();
        }
    }

    private void stopBeaconForegroundService(){

        // Stop the scan
        BLEScanner.getInstance(getApplicationContext()).stopScan();

        // Leave foreground state, keeping the notification
        stopForeground(false);

        // Force the Stop of service if API is below 26
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            stopSelf();
        }

        // Update notification to state that we are disabled
        final Notification notification = getNotification(NOTIFICATION_SERVICE_DISABLED);
        final NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(mNM != null) {
            // Posting under SERVICE_ID swaps the existing notification for the disabled title
            // instead of adding a second one.
            mNM.notify(SERVICE_ID, notification);
        }

        // Update service status
        BeaconForegroundServiceMonitor.getInstance().setServiceStatus(BeaconForegroundServiceMonitor.SERVICE_STOPPED);
    }

    /**
     * Returns false when the device has no Bluetooth adapter or the adapter is switched off.
     */
    public static boolean isBluetoothEnabled(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean retVal = mBluetoothAdapter != null;
        if(retVal && mBluetoothAdapter.isEnabled()){
            return retVal;
        }
        else {
            return false;
        }
    }

    /**
     * Any status other than NOTIFICATION_SERVICE_ENABLED produces the disabled title.
     */
    private Notification getNotification(int serviceStatus) {

        // Creates the intent we go back to when clicking on notification
        Intent mainIntent = new Intent(this, HomeActivity.class);

        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create Notification Channel as if apiVersion >= 26
            prepareChannel(this, CHANNEL_ID,NotificationManager.IMPORTANCE_LOW);
            builder = new Notification.Builder(this, CHANNEL_ID);
        }
        else{
            // Use the old way as if apiVersion < 26
            builder = new Notification.Builder(this);
        }

        // Set the notification content
        builder.setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setPriority(Notification.PRIORITY_MAX);

        // Create the On Click Pending Intent
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        if(NOTIFICATION_SERVICE_ENABLED == serviceStatus) {
            builder.setContentTitle(getResources().getString(R.string.foreground_service_notification_title));
        }
        else{
            builder.setContentTitle(getResources().getString(R.string.foreground_service_notification_title_disabled));
        }

        return builder.build();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void prepareChannel(Context context, String id, int importance) {

        // Mandatory to be able to display a notification in apiVersion >= 26
        final String appName = context.getString(R.string.app_name);
        // The channel description reuses the enabled notification title.
        final String description = context.getString(R.string.foreground_service_notification_title);

        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm != null) {
            NotificationChannel nChannel = nm.getNotificationChannel(id);

            if (nChannel == null) {
                nChannel = new NotificationChannel(id, appName, importance);
                nChannel.setDescription(description);
                nm.createNotificationChannel(nChannel);
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Return Null because not bindable
        return null;
    }
}
