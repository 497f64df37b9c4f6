/*
 * Runs a timed Bluetooth LE scan when the scan button is clicked and passes the addresses it saw
 * to ScanResultActivity in the "foundMacs" extra. The click handler reads the scan length from
 * AppConfigManager, shows a progress dialog, starts the scan with scanCallback and posts a delayed
 * task on scanHandler. That task stops the scan, closes the dialog and opens the result screen.
 * foundMacs is shared by the callback and the delayed task, and onDestroy removes a task that has
 * not run yet.
 */
package com.brivavio.rakwin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.brivavio.rakwin.R;
import com.brivavio.rakwin.config.AppConfigManager;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.Collections;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * First screen while no beacon is paired: scans for Eddystone beacons, then lists them in
 * ScanResultActivity.
 */
public class WelcomeActivity extends AppCompatActivity {

    /**
     * Service UUID given to the scan filter, so only advertisements that list it reach
     * scanCallback.
     */
    private final static ParcelUuid EDDYSTONE_SERVICE = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");

    // Addresses of the beacons seen during the scan, each once.
    private final ArrayList<String> foundMacs = new ArrayList<>();
    /**
     * Created with no looper argument, so it uses the looper of the thread that builds the
     * activity.
     */
    private final Handler scanHandler = new Handler();

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A beacon advertises many times during one scan, so the contains check keeps one
            // entry per address, in first-seen order.
            String address = result.getDevice().getAddress();
            if (!foundMacs.contains(address)) {
                foundMacs.add(address);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);
    }

    /**
     * Click handler named in the layout: scans for rakwin_beacon_scan_timeout_time, then opens
     * the scan results.
     */
    public void onScanButtonClick(View view) {
        long scanTime;
        try {
            // If the setting is missing or not a number, the exception returns early: the click
            // then shows no dialog and starts no scan.
            scanTime = Long.parseLong(AppConfigManager.getInstance(getApplicationContext()).getConfigProperty("rakwin_beacon_scan_timeout_time", this));
        } catch (Exception e) {
            return;
        }

        final SweetAlertDialog scanInProgressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        scanInProgressDialog.setTitleText(getString(R.string.scan_in_progress));
        scanInProgressDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.colorLightBlue));
        // The user cannot dismiss the dialog; only the delayed task closes it.
        scanInProgressDialog.setCancelable(false);
        scanInProgressDialog.show();

        // Cleared so that a second scan does not keep addresses from the previous one.
        foundMacs.clear();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();
        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        scanner.startScan(Collections.singletonList(new ScanFilter.Builder().setServiceUuid(EDDYSTONE_SERVICE).build()),
                settings, scanCallback);

        // Runs scanTime milliseconds later; the scan runs for that whole time.
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanner.stopScan(scanCallback);
                scanInProgressDialog.cancel();

                Intent scanResult = new Intent(WelcomeActivity.this, ScanResultActivity.class);
                // Passes a copy, so the extra holds the list as it was when the scan stopped.
                scanResult.putStringArrayListExtra("foundMacs", new ArrayList<>(foundMacs));
                startActivity(scanResult);
            }
        }, scanTime);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending end-of-scan task, so it cannot start ScanResultActivity from a
        // destroyed activity.
        scanHandler.removeCallbacksAndMessages(null);
    }
}
