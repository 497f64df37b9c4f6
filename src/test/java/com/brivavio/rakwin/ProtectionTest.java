/*
 * Robolectric tests of the protection path, run against a paired app. The @Before step stores a
 * pairing, makes the app a device admin and reruns the application's onCreate. Each test then
 * starts BeaconForegroundService from the intent onCreate queued and drives a KBeaconStandIn's
 * advertisements and GATT answers, with PairingTest's idle between steps. Assertions read the
 * scanner shadow, notifications, broadcasts, the alarm's MediaPlayer, AppConfigManager and
 * BeaconApplication's static counters and flags. Those statics carry over from step to step within
 * a test and are cleared after it by ResetsAppState, so a test may move one, such as the last
 * password check time, to make a step due.
 */
package com.brivavio.rakwin;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.brivavio.rakwin.actions.ActionManager;
import com.brivavio.rakwin.activities.HomeActivity;
import com.brivavio.rakwin.activities.SettingsActivity;
import com.brivavio.rakwin.beacons.BeaconApplication;
import com.brivavio.rakwin.beacons.KBeaconHelper;
import com.brivavio.rakwin.config.AppConfigManager;
import com.brivavio.rakwin.receivers.BluetoothStatusChangeReceiver;
import com.brivavio.rakwin.receivers.PhoneUnlockReceiver;
import com.brivavio.rakwin.receivers.RakwinDeviceAdmin;
import com.brivavio.rakwin.services.BeaconForegroundService;
import com.brivavio.rakwin.services.BeaconForegroundServiceMonitor;
import com.brivavio.rakwin.stubs.KBeaconStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static com.brivavio.rakwin.PairingTest.INSTANCE_ID;
import static com.brivavio.rakwin.PairingTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProtectionTest extends ResetsAppState {
    static final String ADDRESS = "C4:BE:84:00:00:01";
    static final String PASSWORD = "storedPassword00";
    private BeaconApplication app;
    private BluetoothAdapter adapter;
    private KBeaconStandIn beacon;
    private AppConfigManager config;
    private AudioManager audio;

    /** A paired app starting, with Bluetooth on and the app a device admin. */
    static KBeaconStandIn pairAndStartTheApp() {
        BeaconApplication app = (BeaconApplication) RuntimeEnvironment.getApplication();
        // Bluetooth is on before onCreate so the start path sees an enabled adapter; tests that
        // need it off turn it off afterwards.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Built before onCreate; 2775 mV is the reading that computeBatteryPercentage maps to 60
        // %, as the battery tests check.
        KBeaconStandIn beacon = new KBeaconStandIn(ADDRESS, PASSWORD, INSTANCE_ID, 2775);
        AppConfigManager config = AppConfigManager.getInstance(app);
        config.setBeaconInstanceID("0x0123456789AB");
        config.setBeaconMacAddress(ADDRESS);
        config.setBeaconLockPassword(PASSWORD);
        // The next password change is a day (86,400,000 ms) away, so none falls due during a test
        // unless the test sets BeaconApplication.timeNextPassChange itself.
        config.setNextPasswordChangeTimeMilli(System.currentTimeMillis() + 86400000L);
        // The app counts as an active device admin, which the loss-of-sight test relies on when it
        // finds the device locked.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(app, RakwinDeviceAdmin.class));
        // Every media source reports a 1000 ms duration, so the shadowed MediaPlayer can load the
        // alarm sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Robolectric created the application before the test; calling onCreate again makes it
        // start from the pairing just stored.
        app.onCreate();
        return beacon;
    }

    @Before
    public void pairedAppStarts() {
        beacon = pairAndStartTheApp();
        app = (BeaconApplication) RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        config = AppConfigManager.getInstance(app);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    private BeaconForegroundService startService() {
        // Takes the next service intent the app started, removing it from the shadow's queue, then
        // creates the service and delivers that intent with flags 0 and start id 1.
        return Robolectric.buildService(BeaconForegroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    }

    private int runningScans() {
        return ((ShadowBluetoothLeScanner) Shadow.extract(adapter.getBluetoothLeScanner())).getActiveScans().size();
    }

    private String nextServiceAction() {
        // idle(0) comes first so that a start or stop already posted by a receiver or the poll is
        // issued before the queue is read.
        idle(0);
        return shadowOf(app).getNextStartedService().getAction();
    }

    private MediaPlayer alarmPlayer() {
        // Reads ActionManager's private field mp by reflection; renaming that field breaks every
        // test that inspects the alarm.
        return ReflectionHelpers.getField(ActionManager.getInstance(), "mp");
    }

    private void loseTheBeacon() {
        // One sighting, then 6.5 s of silence: longer than any gap the sighting tests leave (4 s,
        // 5 s), and enough to sound the alarm.
        startService();
        beacon.advertise();
        idle(6500);
    }

    @Test
    public void pairedStartWiresTheReceiversAndStartsTheService() {
        // The first service intent queued by onCreate is the start action.
        assertEquals(BeaconForegroundService.ACTION_START_FOREGROUND_SERVICE, nextServiceAction());
        List<Class<?>> receivers = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) receivers.add(wrapper.broadcastReceiver.getClass());
        assertTrue(receivers.contains(PhoneUnlockReceiver.class));
        assertTrue(receivers.contains(BluetoothStatusChangeReceiver.class));
    }

    @Test
    public void theServiceScansWhileStartedAndShowsItsState() {
        BeaconForegroundService service = startService();
        Notification enabled = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.foreground_service_notification_title), enabled.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(HomeActivity.class.getName(), shadowOf(enabled.contentIntent).getSavedIntent().getComponent().getClassName());
        // Exactly one scan runs while the service is started.
        assertEquals(1, runningScans());
        assertEquals(BeaconForegroundServiceMonitor.SERVICE_STARTED, BeaconForegroundServiceMonitor.getInstance().getServiceStatus());

        // Stopping goes through onStartCommand with the stop action and a new start id, 2.
        service.onStartCommand(new Intent(BeaconForegroundService.ACTION_STOP_FOREGROUND_SERVICE), 0, 2);
        assertEquals(0, runningScans());
        assertEquals(BeaconForegroundServiceMonitor.SERVICE_STOPPED, BeaconForegroundServiceMonitor.getInstance().getServiceStatus());
        // The disabled-state notification is looked up by id 4 in the NotificationManager.
        Notification disabled = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4);
        assertEquals(app.getString(R.string.foreground_service_notification_title_disabled), disabled.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void withBluetoothOffTheServiceShowsItIsDisabledAndDoesNotScan() {
        shadowOf(adapter).setEnabled(false);
        Notification notification = shadowOf(startService()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.foreground_service_notification_title_disabled), notification.extras.getString(Notification.EXTRA_TITLE));
        // Bluetooth is back on before the check, so the zero count shows what the service did at
        // start rather than the adapter's current state.
        shadowOf(adapter).setEnabled(true);
        assertEquals(0, runningScans());
        assertEquals(BeaconForegroundServiceMonitor.SERVICE_STOPPED, BeaconForegroundServiceMonitor.getInstance().getServiceStatus());
    }

    @Test
    public void sightingsKeepTheBeaconPresentAndItsTelemetryGivesTheBattery() {
        startService();
        // Four sightings 4 s apart, 16 s in all: no gap is long enough for the beacon to count as
        // lost.
        for (int i = 0; i < 4; i++) {
            beacon.advertise();
            idle(4000);
        }
        assertFalse(BeaconApplication.alarmSounded);
        assertEquals(60, config.getBeaconBatteryLevelFromSharedSettings());
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        assertEquals("60%", ((TextView) home.findViewById(R.id.batteryPercentage)).getText().toString());
    }

    @Test
    public void lossOfSightSoundsTheAlarmOnceAndHoldsTheVolumeUp() {
        loseTheBeacon();
        assertTrue(BeaconApplication.alarmSounded);
        assertTrue(config.getPowerOptionsDisabling());
        idle(1000);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())));
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked());
        MediaPlayer player = alarmPlayer();
        assertEquals(R.raw.alarm, shadowOf(player).getSourceResId());
        assertTrue(player.isLooping() && player.isPlaying());
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Twelve more seconds without the beacon leave the same player in place, so the alarm is
        // not started a second time.
        idle(12000);
        assertSame(player, alarmPlayer());

        // Lowering the volume and notifying observers of the volume_music_speaker setting makes
        // the app raise it back to the maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        idle(10);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aTimeoutDuringAGattExchangeIsIgnored() {
        // The beacon never answers a connection, so the due password check hangs in its GATT
        // exchange.
        beacon.answering = false;
        BeaconApplication.lastTimePasswordChecked -= BeaconApplication.passwordCheckFrequency;
        startService();
        beacon.advertise();
        // 19 s after a single sighting there is still no alarm, though 6.5 s of silence sounds it
        // elsewhere: the pending exchange holds off the loss-of-sight alarm.
        idle(19000);
        assertFalse(BeaconApplication.alarmSounded);
        idle(1500);
        // By 20.5 s the exchange has timed out, and it counts as one password failure rather than
        // as loss of sight.
        assertEquals(1, BeaconApplication.nbPasswordFailuresInRow);
        // After that, 6.5 s more without a sighting sounds the alarm as usual.
        idle(6500);
        assertTrue(BeaconApplication.alarmSounded);
    }

    @Test
    public void thePeriodicBluetoothRestartTurnsTheAdapterOffAndOn() {
        // commit writes the preference synchronously, so the service can read it when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SettingsActivity.PREFERENCE_ENABLE_BLUETOOTH_PERIODIC_RESTART, true).commit();
        startService();
        // Seen every 5 s until the restart, an hour after the scan started
        for (int seconds = 0; seconds < 3600 && runningScans() == 1; seconds += 5) {
            // The loop stops as soon as the scan is gone, after at most 720 sightings, so a
            // restart that never comes fails the zero-scan check.
            beacon.advertise();
            idle(5000);
        }
        assertFalse(BeaconApplication.alarmSounded);
        assertEquals(0, runningScans());
        assertEquals(BeaconForegroundServiceMonitor.SERVICE_STOPPED, BeaconForegroundServiceMonitor.getInstance().getServiceStatus());
        // The restart turned the adapter off and back on, leaving it enabled.
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void aDuePasswordCheckUnlocksTheBeaconWithTheStoredPassword() {
        // Moving the last check back by one check period makes a password check due at the next
        // sighting.
        BeaconApplication.lastTimePasswordChecked -= BeaconApplication.passwordCheckFrequency;
        startService();
        beacon.advertise();
        idle(1000);
        assertEquals(0, beacon.getLockState());
        assertEquals(0, BeaconApplication.nbPasswordFailuresInRow);
        assertFalse(BeaconApplication.alarmSounded);
    }

    @Test
    public void aClonedBeaconSoundsTheAlarmAfterTheMaximumFailuresInARow() {
        beacon = new KBeaconStandIn(ADDRESS, "clonedPassword00", INSTANCE_ID, 2775);
        startService();
        // The app's clock is the wall clock: each check is made due as its retry time would.
        for (int check = 1; check <= 5; check++) {
            assertFalse(BeaconApplication.alarmSounded);
            BeaconApplication.lastTimePasswordChecked -= BeaconApplication.passwordCheckFrequency;
            beacon.advertise();
            idle(1000);
            // Each failed unlock adds one to the run of failures; the alarm stays off through four
            // and sounds with the fifth.
            assertEquals(check, BeaconApplication.nbPasswordFailuresInRow);
        }
        assertTrue(BeaconApplication.alarmSounded);
    }

    @Test
    public void aDuePasswordChangeStoresTheBeaconsNewPassword() {
        // A change time of now makes the password change due at the first sighting.
        BeaconApplication.timeNextPassChange = System.currentTimeMillis();
        startService();
        beacon.advertise();
        idle(1000);
        // The beacon's password has changed, and the pairing now stores the new one.
        assertNotEquals(PASSWORD, beacon.getPassword());
        assertEquals(beacon.getPassword(), config.getBeaconLockPasswordFromSharedSettings());
        // The next change is set more than 86,000,000 ms, just under a day, ahead.
        assertTrue(config.getNextPasswordChangeTimeMilli() > System.currentTimeMillis() + 86000000L);
    }

    @Test
    public void unlockingThePhoneStopsTheAlarm() {
        loseTheBeacon();
        MediaPlayer player = alarmPlayer();
        // The phone-unlocked broadcast, sent while the alarm plays.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(10);
        // END means the alarm player was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(config.getPowerOptionsDisabling());
        assertFalse(BeaconApplication.alarmSounded);
    }

    @Test
    public void unlockingAppliesAChangedGlobalProtection() {
        // Drops the start intent onCreate queued, so the next intent read is the one the unlock
        // causes.
        shadowOf(app).clearStartedServices();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SettingsActivity.PREFERENCE_ENABLE_GLOBAL_PROTECTION, false).commit();
        // A precondition: the keyguard reports the device locked before the unlock broadcast.
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // With global protection off the unlock stops the service; once it is turned back on, the
        // next unlock starts it.
        assertEquals(BeaconForegroundService.ACTION_STOP_FOREGROUND_SERVICE, nextServiceAction());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SettingsActivity.PREFERENCE_ENABLE_GLOBAL_PROTECTION, true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(BeaconForegroundService.ACTION_START_FOREGROUND_SERVICE, nextServiceAction());
    }

    @Test
    public void bluetoothOffThenOnStopsThenStartsTheService() {
        // Drops onCreate's start intent so only the intents the state broadcasts cause are read.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(BeaconForegroundService.ACTION_STOP_FOREGROUND_SERVICE, nextServiceAction());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(BeaconForegroundService.ACTION_START_FOREGROUND_SERVICE, nextServiceAction());

        // The poll loop sees the same changes.
        shadowOf(adapter).setEnabled(false);
        // 5 s is long enough for the poll to notice the adapter change without any broadcast.
        idle(5000);
        assertEquals(BeaconForegroundService.ACTION_STOP_FOREGROUND_SERVICE, nextServiceAction());
        shadowOf(adapter).setEnabled(true);
        idle(5000);
        assertEquals(BeaconForegroundService.ACTION_START_FOREGROUND_SERVICE, nextServiceAction());
    }

    @Test
    public void theDeviceAdminWarnsBeforeItsRightsAreRemoved() {
        // onDisableRequested returns the warning text the system shows before admin rights are
        // removed.
        assertEquals(app.getString(R.string.admin_enabled_dialog_message), new RakwinDeviceAdmin().onDisableRequested(app, new Intent()));
    }

    @Test
    public void everyScanResultIsASightingButOnlyAWholeTelemetryFrameIsRead() {
        startService();
        // A missing service data field, an empty frame and a TLM frame cut after three bytes each
        // still count as a sighting over 12 s, but none gives a battery reading, so it stays at
        // -1.
        for (byte[] frame : new byte[][]{null, {}, {0x20, 0, 0x0B}}) {
            beacon.advertise(frame);
            idle(4000);
        }
        assertFalse(BeaconApplication.alarmSounded);
        assertEquals(-1, config.getBeaconBatteryLevelFromSharedSettings());
        // Four bytes are enough: 0x0B and 0xB8 give 11 × 256 + 184 = 3000 mV, which maps to 100.
        beacon.advertise(new byte[]{0x20, 1, 0x0B, (byte) 0xB8});
        idle(10);
        assertEquals(100, config.getBeaconBatteryLevelFromSharedSettings());
    }

    @Test
    public void batteryPercentageFollowsTheVoltageRanges() {
        // Checked points in millivolts: 3000 and 2900 give 100, 2775 gives 60, 2650 gives 20, 2575
        // gives 10, and 2500 and 0 give 0.
        assertEquals(100, KBeaconHelper.computeBatteryPercentage(3000));
        assertEquals(100, KBeaconHelper.computeBatteryPercentage(2900));
        assertEquals(60, KBeaconHelper.computeBatteryPercentage(2775));
        assertEquals(20, KBeaconHelper.computeBatteryPercentage(2650));
        assertEquals(10, KBeaconHelper.computeBatteryPercentage(2575));
        assertEquals(0, KBeaconHelper.computeBatteryPercentage(2500));
        assertEquals(0, KBeaconHelper.computeBatteryPercentage(0));
    }
}
