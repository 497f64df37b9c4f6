/*
 * Lists the beacon addresses handed over from the scan, lets the user pick one, and pairs with it
 * over Bluetooth LE. Picking an entry calls processPairing, which shows a blocking progress
 * dialog, builds a KBeaconHelper for that address and connects. The helper's callback then stores
 * the fetched password, the instance ID, the address and the next password change time through
 * AppConfigManager. On success the user moves on to AdviceActivity; on failure, the confirm button
 * restarts the whole app process.
 */
package com.brivavio.rakwin.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import com.brivavio.rakwin.R;
import com.brivavio.rakwin.beacons.KBeaconHelper;
import com.brivavio.rakwin.beacons.OnBeaconGattOperationCallback;
import com.brivavio.rakwin.config.AppConfigManager;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;

/**
 * Display the BLE devices to pair with.
 */

public class ScanResultActivity extends AppCompatActivity {

    // Contains the addresses of the found beacons.
    private ArrayList<String> foundMacs = new ArrayList<>();
    /**
     * Kept in fields so the GATT callbacks can cancel the progress dialog and get readable errors
     * from the helper; each selection replaces both with new instances.
     */
    private SweetAlertDialog pairingInProgressDialog = null;
    private KBeaconHelper beaconHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_result);

        // Get the MAC address of the devices found.
        foundMacs = getIntent().getStringArrayListExtra("foundMacs");

        // The count is taken before the placeholder is inserted, so the title counts only real
        // devices: three addresses give a four-entry list and a title with XX replaced by 3.
        int foundSize = foundMacs.size();
        Resources resources = getResources();

        // Display the list of found devices.
        foundMacs.add(0, resources.getString(R.string.select_code_label));

        MaterialSpinner foundBeaconsSpinner = findViewById(R.id.foundBeacons);
        foundBeaconsSpinner.setItems(foundMacs);
        foundBeaconsSpinner.
                setOnItemSelectedListener(new MaterialSpinner.
                        OnItemSelectedListener<String>() {
                    @Override
                    public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                        // Position 0 is the inserted placeholder label, so selecting it does
                        // nothing; any other entry is an address string passed straight to
                        // pairing.
                        if (position == 0) {
                            return;
                        }

                        processPairing(item);
                    }
                });

        // Display the found keyring count.
        TextView resultTitle = findViewById(R.id.scanResultTitle);
        TextView placeBeaconStickerSide = findViewById(R.id.placeBeaconStickerSide);
        TextView hereIsSticker = findViewById(R.id.hereIsSticker);
        TextView selectInList = findViewById(R.id.selectInList);
        TextView notListedLink = findViewById(R.id.notListedLink);

        // Any failure while loading either font is swallowed, and the views keep their default
        // typefaces.
        try {
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/DeconditionedReflex.otf");
            Typeface font2 = Typeface.createFromAsset(getAssets(), "fonts/SadanaSquare.ttf");
            resultTitle.setTypeface(font);
            placeBeaconStickerSide.setTypeface(font2);
            hereIsSticker.setTypeface(font2);
            selectInList.setTypeface(font2);
            notListedLink.setTypeface(font2);
        } catch (Exception e) { }

        // Replace the title number.
        resultTitle.setText(getString(R.string.title_found_keyrings).
                replace("XX", String.valueOf(foundSize)));
    }

    /**
     * Process the Bluetooth Low Energy Pairing operation.
     */
    protected void processPairing(final String macAddress) {
        Resources resources = getResources();

        pairingInProgressDialog = new SweetAlertDialog(ScanResultActivity.this,
                SweetAlertDialog.PROGRESS_TYPE);
        pairingInProgressDialog.setTitleText(resources.getString(R.string.pairing_in_progress));
        pairingInProgressDialog.getProgressHelper().
                setBarColor(getResources().getColor(R.color.colorLightBlue));
        // Not cancelable, so the user cannot dismiss it while the connection runs; only the
        // success or failure callback closes it.
        pairingInProgressDialog.setCancelable(false);
        pairingInProgressDialog.show();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice builds a device object from the address without connecting, and throws
        // IllegalArgumentException for a malformed address.
        BluetoothDevice beaconDevice = adapter.getRemoteDevice(macAddress);
        beaconHelper = new KBeaconHelper(beaconDevice, this.getApplicationContext());
        // Requests a new password and the instance ID; the success map is then read with the
        // matching FETCHED_DATA keys.
        beaconHelper.setDataToFetch(KBeaconHelper.FETCH_NEW_PASSWORD, KBeaconHelper.FETCH_INSTANCE_ID);
        beaconHelper.setOnBeaconGattOperationCallback(new OnBeaconGattOperationCallback() {
            @Override
            public void onOperationSuccess(ArrayMap<String, String> datas) {
                Context context = getApplicationContext();

                // Store retrieved password and instance ID.
                AppConfigManager.getInstance(getApplicationContext()).
                        setBeaconLockPassword(datas.get(KBeaconHelper.FETCHED_DATA_NEW_PASSWORD));
                AppConfigManager.getInstance(getApplicationContext()).
                        setBeaconInstanceID(datas.get(KBeaconHelper.FETCHED_DATA_INSTANCE_ID));
                AppConfigManager.getInstance(getApplicationContext()).
                        setBeaconMacAddress(macAddress);

                // Store the next automatic password change time.
                try {
                    // The configured frequency is added to currentTimeMillis, so it is in
                    // milliseconds: a value of 60000 stores now plus one minute. A missing or
                    // non-numeric value throws, the exception is swallowed, and no next change
                    // time is stored.
                    long nextPasswordChangeTime = Long.valueOf(AppConfigManager.
                            getInstance(context).getConfigProperty(
                                    "rakwin_beacon_password_change_frequency", context));
                    nextPasswordChangeTime += System.currentTimeMillis();
                    AppConfigManager.getInstance(getApplicationContext()).
                            setNextPasswordChangeTimeMilli(nextPasswordChangeTime);
                } catch (Exception e) {}

                // Dialog work goes through runOnUiThread, so it runs on the main thread whichever
                // thread the helper calls back on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pairingInProgressDialog.cancel();
                        Resources resources = getResources();
                        SweetAlertDialog pairingDoneDialog = new SweetAlertDialog(ScanResultActivity.this,
                                SweetAlertDialog.SUCCESS_TYPE);
                        // Not cancelable, so the only way forward from here is the confirm button,
                        // which opens AdviceActivity.
                        pairingDoneDialog.setCancelable(false);
                        pairingDoneDialog.setTitleText(resources.getString(R.string.pairing_done_title));
                        pairingDoneDialog.setContentText(resources.getString(R.string.pairing_done_text));
                        pairingDoneDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                Intent intent = new Intent(ScanResultActivity.this, AdviceActivity.class);
                                startActivity(intent);
                            }
                        });
                        pairingDoneDialog.show();
                    }
                });
            }

            @Override
            public void onOperationFailure(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pairingInProgressDialog.cancel();
                        Resources resources = getResources();
                        SweetAlertDialog pairingFailedDialog = new SweetAlertDialog(ScanResultActivity.this,
                                SweetAlertDialog.ERROR_TYPE);
                        pairingFailedDialog.setTitleText(resources.getString(R.string.pairing_failed_title));
                        // Confirming a failure restarts the whole app process through
                        // ProcessPhoenix instead of returning to the list.
                        pairingFailedDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // Restart the app.
                                ProcessPhoenix.triggerRebirth(getApplicationContext());
                            }
                        });
                        // The helper that reported the failure also turns its raw message into the
                        // text shown to the user.
                        pairingFailedDialog.setContentText(
                                beaconHelper.getReadableError(message));
                        pairingFailedDialog.show();
                    }
                });
            }
        });
        // The connection starts only after the data to fetch and the callback are set, so every
        // result reaches the callback above.
        beaconHelper.connectGattServer();
    }

    public void notListedClick(View v) {
        // Opens BeaconNotListedActivity; it does not cancel a pairing in progress.
        Intent intent = new Intent(ScanResultActivity.this, BeaconNotListedActivity.class);
        startActivity(intent);
    }
}
