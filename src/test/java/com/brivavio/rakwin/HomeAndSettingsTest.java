/*
 * Tests HomeActivity's protection checks and SettingsActivity's preferences with a beacon already
 * paired by ProtectionTest.pairAndStartTheApp. The @Before leaves every home check passing;
 * homeWith then breaks one check, denies any permission request and returns the text of the single
 * new dialog. Settings tests click preference rows in the fragment's RecyclerView. They then check
 * the service actions started, the BeaconApplication fields, the alarm, and unpairing in its
 * success, failure and rotation cases.
 */
package com.brivavio.rakwin;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivavio.rakwin.activities.BugReportActivity;
import com.brivavio.rakwin.activities.HomeActivity;
import com.brivavio.rakwin.activities.SettingsActivity;
import com.brivavio.rakwin.beacons.BeaconApplication;
import com.brivavio.rakwin.config.AppConfigManager;
import com.brivavio.rakwin.receivers.RakwinDeviceAdmin;
import com.brivavio.rakwin.services.BeaconForegroundService;
import com.brivavio.rakwin.stubs.KBeaconStandIn;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static com.brivavio.rakwin.PairingTest.DEFAULT_PASSWORD;
import static com.brivavio.rakwin.PairingTest.INSTANCE_ID;
import static com.brivavio.rakwin.PairingTest.assertRestartedIntoHome;
import static com.brivavio.rakwin.PairingTest.confirm;
import static com.brivavio.rakwin.PairingTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeAndSettingsTest extends ResetsAppState {
    /**
     * Granted in setup, and denied in the last homeWith case to make the permission check fail.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
    private Application app;
    private KBeaconStandIn beacon;

    /** Paired, with every check of the home screen fine. */
    @Before
    public void everythingFine() {
        beacon = ProtectionTest.pairAndStartTheApp();
        app = RuntimeEnvironment.getApplication();
        // GPS is turned on so that the location check passes by default.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Drops the services started during pairing, so getNextStartedService later returns only
        // what each test starts.
        shadowOf(app).clearStartedServices();
    }

    private static boolean isProtected(HomeActivity home) {
        // The ok icon decides the result. protectionText must be visible together with it, while
        // protectionNot and protectedText must be visible only without it.
        boolean ok = home.findViewById(R.id.ok).getVisibility() == View.VISIBLE;
        assertEquals(ok, home.findViewById(R.id.protectionText).getVisibility() == View.VISIBLE);
        assertEquals(!ok, home.findViewById(R.id.protectionNot).getVisibility() == View.VISIBLE);
        assertEquals(!ok, home.findViewById(R.id.protectedText).getVisibility() == View.VISIBLE);
        return ok;
    }

    private static SweetAlertDialog dialog() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void homeShowsProtectedAndTheBatteryAndOpensItsScreens() {
        // A stored level of 87 must show as "87%".
        AppConfigManager.getInstance(app).setBeaconBatteryLevel(87);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        assertTrue(isProtected(home));
        assertEquals("87%", ((TextView) home.findViewById(R.id.batteryPercentage)).getText().toString());
        // No dialog at all when every check passes.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        home.findViewById(R.id.settingsButton).performClick();
        // getNextStartedActivity removes the intent it returns, so the next assert sees the bug
        // report start and not the settings one.
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.bugReportButton).performClick();
        assertEquals(BugReportActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Breaks one check, opens Home, and returns the text of the one dialog the next passes show. */
    private String homeWith(Runnable failing) {
        failing.run();
        // Counted first, because homes from earlier calls leave their dialogs in the shown list;
        // the check below then finds exactly one new dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // Only when home asked for permissions. The result is sent as the user refusing all of
        // them.
        if (request != null) {
            int[] refused = new int[request.requestedPermissions.length];
            Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
            home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        }
        // Gives the delayed checks and their dialog 5 s of virtual time to appear.
        idle(5000);
        assertFalse(isProtected(home));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        // Destroyed so that this home cannot post more dialogs while the next call counts them.
        controller.destroy();
        return dialog().getContentText();
    }

    @Test
    public void eachFailingCheckShowsItsDialogOnce() {
        DevicePolicyManager policies = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Each lambda undoes the previous break and makes a new one, so each home has exactly one
        // failing check. The order is: protection off, Bluetooth off, both location providers off,
        // device admin removed, then permissions denied.
        assertEquals(app.getString(R.string.general_protection_not_enabled_detail), homeWith(() ->
                PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SettingsActivity.PREFERENCE_ENABLE_GLOBAL_PROTECTION, false).commit()));
        assertEquals(app.getString(R.string.bl_not_enabled_enable_it_detail), homeWith(() -> {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SettingsActivity.PREFERENCE_ENABLE_GLOBAL_PROTECTION, true).commit();
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        }));
        assertEquals(app.getString(R.string.location_disabled_enable_it), homeWith(() -> {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        }));
        assertEquals(app.getString(R.string.admin_not_enabled_detail), homeWith(() -> {
            shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            policies.removeActiveAdmin(new ComponentName(app, RakwinDeviceAdmin.class));
        }));
        assertEquals(app.getString(R.string.location_disabled_detail), homeWith(() -> {
            shadowOf(policies).setActiveAdmin(new ComponentName(app, RakwinDeviceAdmin.class));
            shadowOf(app).denyPermissions(PERMISSIONS);
        }));
    }

    private SettingsActivity settings() {
        return Robolectric.setupActivity(SettingsActivity.class);
    }

    /** Clicks the preference's row, as a finger would. */
    private static void click(SettingsActivity settings, String key) {
        // The fragment is found by its container ID in the activity layout.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settingsFragment);
        RecyclerView list = fragment.getListView();
        CharSequence title = fragment.findPreference(key).getTitle();
        // Only rows that are laid out are children, so a preference scrolled out of view is not
        // found and the click does nothing.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(android.R.id.title);
            if (row != null && title.equals(row.getText())) list.getChildAt(i).performClick();
        }
        idle(10);
    }

    @Test
    public void settingsShowTheVersionAndApplyTheirChanges() {
        SettingsActivity settings = settings();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settingsFragment);
        // The version row shows "1.0" as its summary.
        assertEquals("1.0", fragment.findPreference("rakwin_about_version").getSummary());

        // Turning global protection off leaves the device locked. The stop action is only sent
        // after ACTION_USER_PRESENT, as if the user had unlocked the device.
        click(settings, SettingsActivity.PREFERENCE_ENABLE_GLOBAL_PROTECTION);
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(10);
        assertEquals(BeaconForegroundService.ACTION_STOP_FOREGROUND_SERVICE, shadowOf(app).getNextStartedService().getAction());

        // Toggling anti-cloning must reset the failure count, here from 3 to 0.
        BeaconApplication.nbPasswordFailuresInRow = 3;
        click(settings, SettingsActivity.PREFERENCE_ENABLE_ANTI_CLONING_PROTECTION);
        assertEquals(0, BeaconApplication.nbPasswordFailuresInRow);

        ((ListPreference) fragment.findPreference(SettingsActivity.PREFERENCE_ALARM_SENSITIVITY)).setValue("3000");
        // With sensitivity "3000" and the service started, an advertisement must sound the alarm
        // within 3500 ms.
        Robolectric.buildService(BeaconForegroundService.class, new Intent(BeaconForegroundService.ACTION_START_FOREGROUND_SERVICE)).create().startCommand(0, 1);
        beacon.advertise();
        idle(3500);
        assertTrue(BeaconApplication.alarmSounded);
    }

    private SettingsActivity unpair() {
        SettingsActivity settings = settings();
        click(settings, SettingsActivity.PREFERENCE_UNPAIR_BUTTON);
        confirm(dialog());
        // Unpairing must first send the stop action to the service.
        assertEquals(BeaconForegroundService.ACTION_STOP_FOREGROUND_SERVICE, shadowOf(app).getNextStartedService().getAction());
        // After 2900 ms the progress dialog still shows; 1000 ms more lets the unpairing finish.
        idle(2900);
        assertEquals(app.getString(R.string.unpairing_in_progress), dialog().getTitleText());
        idle(1000);
        return settings;
    }

    @Test
    public void unpairingResetsTheBeaconWipesTheSettingsAndRestarts() {
        unpair();
        // The beacon's password is back to sixteen zeros and the stored instance ID is cleared to
        // "".
        assertEquals(DEFAULT_PASSWORD, beacon.getPassword());
        assertEquals("", AppConfigManager.getInstance(app).getBeaconInstanceIDFromSharedSettings());
        assertEquals(app.getString(R.string.unpairing_done_title), dialog().getTitleText());
        confirm(dialog());
        assertRestartedIntoHome();
    }

    @Test
    public void aFailedUnpairingRestartsTheServiceAndKeepsTheSettings() {
        // A beacon at the same address with a different password makes the unlock fail.
        beacon = new KBeaconStandIn(ProtectionTest.ADDRESS, "clonedPassword00", INSTANCE_ID, 2775);
        unpair();
        // After the failure the service is started again, the unlock error shows, and the stored
        // instance ID is kept.
        assertEquals(BeaconForegroundService.ACTION_START_FOREGROUND_SERVICE, shadowOf(app).getNextStartedService().getAction());
        assertEquals(app.getString(R.string.error_unlock_failed), dialog().getContentText());
        assertEquals("0x0123456789AB", AppConfigManager.getInstance(app).getBeaconInstanceIDFromSharedSettings());
    }

    @Test
    public void aRotationWhileUnpairingDoesNotStopIt() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        click(settings.get(), SettingsActivity.PREFERENCE_UNPAIR_BUTTON);
        confirm(dialog());
        // The activity is recreated while the unpairing runs. After 4000 ms the beacon must still
        // be reset and the settings wiped.
        settings.recreate();
        idle(4000);
        assertEquals(DEFAULT_PASSWORD, beacon.getPassword());
        assertEquals("", AppConfigManager.getInstance(app).getBeaconInstanceIDFromSharedSettings());
    }
}
