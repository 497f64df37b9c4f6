/*
 * Shows the app's preference screen, fills in the installed version name, and runs the unpairing
 * flow behind the unpair button. After the user confirms, it stops the beacon foreground service,
 * waits three seconds on the main thread, then connects to the stored beacon address through
 * KBeaconHelper. On success every stored setting is cleared and the process restarts into
 * HomeActivity. On failure the foreground service is started again and the error is shown. Dialogs
 * raised from GATT callbacks are sent back to the UI thread through the hosting activity.
 */
package com.brivavio.rakwin.fragments;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.ArrayMap;
import android.util.Log;

import com.brivavio.rakwin.R;
import com.brivavio.rakwin.activities.HomeActivity;
import com.brivavio.rakwin.activities.SettingsActivity;
import com.brivavio.rakwin.beacons.KBeaconHelper;
import com.brivavio.rakwin.beacons.OnBeaconGattOperationCallback;
import com.brivavio.rakwin.config.AppConfigManager;
import com.brivavio.rakwin.services.BeaconForegroundService;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Log tag used for the error code reported by a failed unpair.
     */
    private final String TAG = "BLEScanner";
    /**
     * Replaced on each unpair attempt. The failure dialog reads its error text from whichever
     * helper this field holds when that dialog runs.
     */
    private KBeaconHelper beaconHelper;

    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.app_preferences);
        // Used only as a display: its summary shows the installed version name.
        final EditTextPreference buildPreference = (EditTextPreference) findPreference("rakwin_about_version");

        // If the package lookup fails, the summary keeps whatever the preference XML gives it.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            buildPreference.setSummary(pInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {

        }

        // This key must exist in app_preferences; otherwise findPreference returns null and
        // setting the listener throws.
        final Preference unpairPreference = findPreference(SettingsActivity.PREFERENCE_UNPAIR_BUTTON);
        unpairPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                final Resources res = getResources();
                // Captured now because the nested callbacks run later, possibly after getContext
                // would return null.
                final Context context = getContext();

                final SweetAlertDialog confirmDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
                confirmDialog.setTitleText(res.getString(R.string.before_unpairing_title));
                confirmDialog.setContentText(res.getString(R.string.before_unpairing_text));
                confirmDialog.setConfirmText(res.getString(R.string.before_unpairing_confirm));
                confirmDialog.setCancelText(res.getString(R.string.before_unpairing_cancel));
                confirmDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // The confirm dialog closes before the progress dialog opens. Because the
                        // progress dialog cannot be cancelled, only a success or failure callback
                        // closes it.
                        confirmDialog.cancel();
                        final SweetAlertDialog unpairingInProgressDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
                        unpairingInProgressDialog.setTitleText(context.getString(R.string.unpairing_in_progress));
                        unpairingInProgressDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.colorLightBlue));
                        unpairingInProgressDialog.setCancelable(false);
                        unpairingInProgressDialog.show();
                        Intent stopIntent = new Intent(context, BeaconForegroundService.class);
                        stopIntent.setAction(BeaconForegroundService.ACTION_STOP_FOREGROUND_SERVICE);
                        // From Android O onward the stop request also goes through
                        // startForegroundService, since a background app may not call startService
                        // there.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(stopIntent);
                        } else {
                            context.startService(stopIntent);
                        }
                        // On attend que le service ait le temps de s'arrêter et le canal de communication de se libérer
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The Handler was created on the UI thread during the click, so
                                // this runs on that thread 3000 ms after the stop request.
                                // getRemoteDevice throws IllegalArgumentException when the stored
                                // address is empty or not a valid MAC, so a beacon address must
                                // already be stored.
                                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(AppConfigManager.getInstance(context).getBeaconMacAddressFromSharedSettings());
                                beaconHelper = new KBeaconHelper(device, context);
                                beaconHelper.setDataToFetch(KBeaconHelper.FETCH_NEW_PASSWORD, KBeaconHelper.RESET_DEFAULT_PASSWORD);
                                // Registered before connectGattServer so the callback is in place
                                // when results come back.
                                beaconHelper.setOnBeaconGattOperationCallback(new OnBeaconGattOperationCallback() {
                                    @Override
                                    public void onOperationSuccess(ArrayMap<String, String> result) {
                                        // Clearing runs before any UI work and does not depend on
                                        // the activity still existing, so the unpair is recorded
                                        // even if no dialog can be shown. The stored address and
                                        // instance ID are erased along with everything else.
                                        AppConfigManager.getInstance(context).removeAllSettings();
                                        unpairingInProgressDialog.cancel();
                                        // GATT callbacks may arrive off the UI thread, so dialogs
                                        // are built through runOnUiThread. A screen that was
                                        // recreated meanwhile (rotation) has no activity left to
                                        // show them on.
                                        if (getActivity() == null) return;
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                // Not cancelable, so the only way out is the confirm
                                                // button and the restart behind it.
                                                final SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE);
                                                dialog.setCancelable(false);
                                                dialog.setTitleText(res.getString(R.string.unpairing_done_title));
                                                dialog.setContentText(res.getString(R.string.unpairing_done_text));
                                                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                        Intent intent = new Intent(context, HomeActivity.class);
                                                        // ProcessPhoenix ends the current process and starts
                                                        // a fresh one on HomeActivity, so the singleton and
                                                        // its cached flag are rebuilt from the now empty
                                                        // preferences.
                                                        ProcessPhoenix.triggerRebirth(context, intent);
                                                    }
                                                });
                                                dialog.show();
                                            }
                                        });
                                    }
                                    @Override
                                    public void onOperationFailure(final String errorCode) {
                                        Log.d(TAG, errorCode);
                                        // On relance le service de foreground, puisque la connexion a échoué on en a plus besoin
                                        Intent startIntent = new Intent(context, BeaconForegroundService.class);
                                        startIntent.setAction(BeaconForegroundService.ACTION_START_FOREGROUND_SERVICE);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            context.startForegroundService(startIntent);
                                        } else {
                                            context.startService(startIntent);
                                        }
                                        unpairingInProgressDialog.cancel();
                                        // Without an activity there is nothing to show the error
                                        // on, but by this point the service restart and
                                        // progress-dialog cancel have already happened.
                                        if (getActivity() == null) return;
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                final SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE);
                                                dialog.setTitleText(res.getString(R.string.unpairing_failed_title));
                                                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                        dialog.cancel();
                                                    }
                                                });
                                                dialog.setContentText(beaconHelper.getReadableError(errorCode));
                                                dialog.show();
                                            }
                                        });
                                    }
                                });
                                beaconHelper.connectGattServer();
                            }
                        }, 3000);
                    }
                });
                // Returning true tells the preference framework the click was handled.
                confirmDialog.show();
                return true;
            }
        });
    }
}
