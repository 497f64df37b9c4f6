/*
 * Tests discovery and pairing, from WelcomeActivity through ScanResultActivity to AdviceActivity,
 * using KBeaconStandIn objects built with an address, a password, an instance ID and a number.
 * discover clicks scan, makes each beacon advertise twice, advances 10 s and opens the result
 * screen from the intent that was started. Pairing tests open ScanResultActivity with one address
 * and pick it in the spinner. They then check the stored settings, the beacon's password and lock
 * state, or the error dialog. idle, confirm and assertRestartedIntoHome are shared with the other
 * tests.
 */
package com.brivavio.rakwin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavio.rakwin.activities.AdviceActivity;
import com.brivavio.rakwin.activities.BeaconNotListedActivity;
import com.brivavio.rakwin.activities.HomeActivity;
import com.brivavio.rakwin.activities.ScanResultActivity;
import com.brivavio.rakwin.activities.WelcomeActivity;
import com.brivavio.rakwin.config.AppConfigManager;
import com.brivavio.rakwin.stubs.KBeaconStandIn;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PairingTest extends ResetsAppState {
    /**
     * Sixteen zeros: the password that beacons start with here and that unpairing restores.
     */
    static final String DEFAULT_PASSWORD = "0000000000000000";
    /**
     * Stored after pairing as "0x0123456789AB", as pickingAFoundBeaconPairsIt asserts.
     */
    static final byte[] INSTANCE_ID = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB};
    private static final String ADDRESS = "C4:BE:84:00:00:01";

    @Before
    public void bluetoothOn() {
        // Bluetooth is on for every test, so scanning and pairing can start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    static void idle(long millis) {
        // Runs main-looper tasks due within millis of virtual time; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static SweetAlertDialog dialog() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm(SweetAlertDialog dialog) {
        // Clicking the dialog's own confirm button runs its confirm listener as a tap would.
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    /** The intent of the app's restart, when ProcessPhoenix was started to restart into HomeActivity. */
    static void assertRestartedIntoHome() {
        // The restart shows up as a started ProcessPhoenix activity, whose first restart intent
        // must target HomeActivity.
        Intent phoenix = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProcessPhoenix.class.getName(), phoenix.getComponent().getClassName());
        Intent restart = phoenix.<Intent>getParcelableArrayListExtra("phoenix_restart_intents").get(0);
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
    }

    private static ArrayList<String> discover(KBeaconStandIn... beacons) {
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        welcome.findViewById(R.id.scanButton).performClick();
        for (KBeaconStandIn beacon : beacons) beacon.advertise();
        // The second round of advertisements must not add duplicates; two beacons give exactly
        // [first, second].
        for (KBeaconStandIn beacon : beacons) beacon.advertise();
        // 10000 ms must cover the configured scan timeout so that the result screen is started.
        idle(10000);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(ScanResultActivity.class.getName(), next.getComponent().getClassName());
        ArrayList<String> found = new ArrayList<>(next.getStringArrayListExtra("foundMacs"));
        ScanResultActivity results = Robolectric.buildActivity(ScanResultActivity.class, next).setup().get();
        // For example, two beacons give "2 keyring(s) found" and none gives "0 keyring(s) found".
        assertEquals(beacons.length + " keyring(s) found", ((TextView) results.findViewById(R.id.scanResultTitle)).getText().toString());
        return found;
    }

    @Test
    public void discoveryListsEachAdvertisingBeaconOnce() {
        KBeaconStandIn first = new KBeaconStandIn("C4:BE:84:00:00:0A", DEFAULT_PASSWORD, INSTANCE_ID, 3000);
        KBeaconStandIn second = new KBeaconStandIn("C4:BE:84:00:00:0B", DEFAULT_PASSWORD, INSTANCE_ID, 3000);
        assertEquals(Arrays.asList(first.address, second.address), discover(first, second));
    }

    @Test
    public void discoveryWithNoBeaconListsNone() {
        assertEquals(Collections.emptyList(), discover());
    }

    private static ScanResultActivity scanResult() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanResultActivity.class);
        // The result screen is given the single address ADDRESS.
        intent.putStringArrayListExtra("foundMacs", new ArrayList<>(Collections.singletonList(ADDRESS)));
        return Robolectric.buildActivity(ScanResultActivity.class, intent).setup().get();
    }

    /** Picks a row of the spinner's drop-down, where the selected row is left out. */
    private static void pick(ScanResultActivity activity, int row) {
        MaterialSpinner spinner = activity.findViewById(R.id.foundBeacons);
        spinner.performClick();
        // The drop-down is read by reflection. The selected row is left out, so row 0 is the first
        // row that is not selected.
        ListView list = ReflectionHelpers.getField(spinner, "listView");
        list.performItemClick(null, row, row);
    }

    private static String pairAndFail() {
        ScanResultActivity activity = scanResult();
        // The first row is ADDRESS; after 1 s the pairing must have ended with the failure title.
        pick(activity, 0);
        idle(1000);
        assertEquals(activity.getString(R.string.pairing_failed_title), dialog().getTitleText());
        return dialog().getContentText();
    }

    @Test
    public void pickingAFoundBeaconPairsIt() {
        KBeaconStandIn beacon = new KBeaconStandIn(ADDRESS, DEFAULT_PASSWORD, INSTANCE_ID, 3000);
        ScanResultActivity activity = scanResult();
        pick(activity, 0);
        idle(1000);

        AppConfigManager config = AppConfigManager.getInstance(activity);
        assertEquals("0x0123456789AB", config.getBeaconInstanceIDFromSharedSettings());
        assertEquals(beacon.getPassword(), config.getBeaconLockPasswordFromSharedSettings());
        // The stored password equals the beacon's new one, and it is no longer the default.
        // Pairing therefore set a new password, and lock state 1 was reached.
        assertNotEquals(DEFAULT_PASSWORD, beacon.getPassword());
        assertEquals(1, beacon.getLockState());
        assertEquals(ADDRESS, config.getBeaconMacAddressFromSharedSettings());
        // The next password change must be more than 86,000,000 ms, about 23.9 hours, away.
        assertTrue(config.getNextPasswordChangeTimeMilli() > System.currentTimeMillis() + 86000000);

        assertEquals(activity.getString(R.string.pairing_done_title), dialog().getTitleText());
        confirm(dialog());
        assertEquals(AdviceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBeaconWithAnotherPasswordIsRefusedAndTheAppRestarts() {
        // A beacon with a password other than the default makes the unlock fail and keeps its
        // password; confirming then restarts into Home.
        KBeaconStandIn beacon = new KBeaconStandIn(ADDRESS, "1234567890abcdef", INSTANCE_ID, 3000);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_unlock_failed), pairAndFail());
        assertEquals("1234567890abcdef", beacon.getPassword());
        confirm(dialog());
        assertRestartedIntoHome();
    }

    @Test
    public void aBeaconThatNeverAnswersTimesOut() {
        KBeaconStandIn beacon = new KBeaconStandIn(ADDRESS, DEFAULT_PASSWORD, INSTANCE_ID, 3000);
        beacon.answering = false;
        ScanResultActivity activity = scanResult();
        pick(activity, 0);
        // Still in progress at 19 s, and timed out by 20.5 s.
        idle(19000);
        assertEquals(activity.getString(R.string.pairing_in_progress), dialog().getTitleText());
        idle(1500);
        assertEquals(activity.getString(R.string.error_timeout), dialog().getContentText());
    }

    @Test
    public void aFailedWriteOrReadEndsThePairingWithItsError() {
        KBeaconStandIn beacon = new KBeaconStandIn(ADDRESS, DEFAULT_PASSWORD, INSTANCE_ID, 3000);
        // The same beacon is paired twice: a failed write and then a failed read each give their
        // own error text.
        beacon.writeStatus = BluetoothGatt.GATT_FAILURE;
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_characteristics_write_failed), pairAndFail());
        beacon.writeStatus = BluetoothGatt.GATT_SUCCESS;
        beacon.readStatus = BluetoothGatt.GATT_FAILURE;
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_characteristics_read_failed), pairAndFail());
    }

    @Test
    public void thePasswordIsSentLeftPaddedWithZerosAndCutAtSixteen() {
        KBeaconStandIn padded = new KBeaconStandIn(ADDRESS, "0000000000000abc", INSTANCE_ID, 3000);
        // "abc" is sent as "0000000000000abc"; the beacon unlocks (lock state 1) and gets a new
        // password.
        AppConfigManager.getInstance(RuntimeEnvironment.getApplication()).setBeaconLockPassword("abc");
        pick(scanResult(), 0);
        idle(1000);
        assertEquals(1, padded.getLockState());
        assertNotEquals("0000000000000abc", padded.getPassword());

        KBeaconStandIn cut = new KBeaconStandIn("C4:BE:84:00:00:02", "abcdefghijklmnop", INSTANCE_ID, 3000);
        // Of "abcdefghijklmnopXYZ" only the first sixteen characters are sent; this matches the
        // second beacon, whose password is then changed.
        AppConfigManager.getInstance(RuntimeEnvironment.getApplication()).setBeaconLockPassword("abcdefghijklmnopXYZ");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanResultActivity.class);
        intent.putStringArrayListExtra("foundMacs", new ArrayList<>(Collections.singletonList(cut.address)));
        pick(Robolectric.buildActivity(ScanResultActivity.class, intent).setup().get(), 0);
        idle(1000);
        assertNotEquals("abcdefghijklmnop", cut.getPassword());
    }

    @Test
    public void theSpinnerLabelRowStartsNoPairing() {
        new KBeaconStandIn(ADDRESS, DEFAULT_PASSWORD, INSTANCE_ID, 3000);
        ScanResultActivity activity = scanResult();
        ((MaterialSpinner) activity.findViewById(R.id.foundBeacons)).setSelectedIndex(1);
        pick(activity, 0);
        idle(1000);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theNotListedLinkOpensItsScreen() {
        ScanResultActivity activity = scanResult();
        // The "not listed" link opens BeaconNotListedActivity.
        activity.findViewById(R.id.notListedLink).performClick();
        assertEquals(BeaconNotListedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adviceAndRetryButtonsRestartTheAppIntoHome() {
        Robolectric.setupActivity(AdviceActivity.class).findViewById(R.id.gotItThanks).performClick();
        assertRestartedIntoHome();
        Activity notListed = Robolectric.setupActivity(BeaconNotListedActivity.class);
        List<Integer> retries = Arrays.asList(R.id.doneRetry, R.id.gotItRetry, R.id.doneRetryBluetooth);
        // Each of the three retry buttons must restart into Home; every assert uses up one started
        // intent.
        for (int retry : retries) {
            notListed.findViewById(retry).performClick();
            assertRestartedIntoHome();
        }
    }
}
