/*
 * Shows whether protection is in place and the beacon's battery level, rechecking both on a loop
 * that reposts itself every five seconds until the activity is destroyed. Each pass calls
 * checkStatus, which recomputes the static protectionActive flag from the global protection
 * preference, the Bluetooth adapter, the location providers, device administration and a runtime
 * permission request. The loop then shows one pair of status texts or the other according to that
 * flag. The first three failing checks end a pass early, so later checks and the permission
 * request are skipped on that pass. The static lastMessageDisplayed keeps an error dialog from
 * reappearing on every pass while the same issue persists.
 */
package com.brivavio.rakwin.activities;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.github.jksiezni.permissive.PermissionsRefusedListener;
import com.github.jksiezni.permissive.Permissive;
import com.brivavio.rakwin.R;
import com.brivavio.rakwin.config.AppConfigManager;
import com.brivavio.rakwin.receivers.RakwinDeviceAdmin;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Main activity. Show status information. Start when the app is launched.
 * The status is refreshed every 5 seconds.
 */

public class HomeActivity extends AppCompatActivity {

    /**
     * Two pairs of status texts: textProtection with textOK is shown while protection is active,
     * and textNOT with textProtected otherwise. Each pass of the refresh loop shows one pair and
     * hides the other.
     */
    private TextView textProtection;
    private TextView textOK;
    private TextView textNOT;
    private TextView textProtected;
    private TextView textBatteryPercentage;

    /**
     * Distinct codes for the issue whose dialog was shown last; a lastMessageDisplayed of 0 means
     * no dialog has been shown yet.
     */
    private final int MESSAGE_DISPLAYED_BLUETOOTH_ISSUE = 1;
    private final int MESSAGE_DISPLAYED_GPS_ISSUE = 2;
    private final int MESSAGE_DISPLAYED_PERMISSION_ISSUE = 3;
    private final int MESSAGE_DISPLAYED_ADMINISTRATOR_ISSUE = 4;
    private final int MESSAGE_DISPLAYED_GENERAL_PROTECTION_ISSUE = 5;
    /**
     * Static, so it survives the activity being recreated within the same process. It is never
     * reset when all checks pass, so an issue that comes back after being fixed only shows its
     * dialog again if a different issue's dialog was shown in between.
     */
    private static int lastMessageDisplayed = 0;
    private Runnable runnableRefreshLoop;

    /**
     * Created without a looper argument, so it posts to the thread that constructs the activity,
     * the main thread; the refresh loop and the dialogs opened by checkStatus therefore run there.
     */
    private Handler refreshHandler = new Handler();

    /**
     * Written by checkStatus and by the permission listener, and read by the loop's UI update;
     * true means no check has reported an issue.
     */
    private static boolean protectionActive = true;
    /**
     * Set by the permission listener, whose answer comes after its pass has updated the UI, so
     * that the next pass still counts the refusal.
     */
    private static boolean permissionsRefused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If no device paired, open the welcome activity.
        if ("".equals(AppConfigManager.getInstance(getApplicationContext()).
                getBeaconInstanceIDFromSharedSettings())) {
            // The activity still builds its layout and starts the loop below, so it keeps
            // refreshing underneath the welcome screen.
            Intent welcome = new Intent(this, WelcomeActivity.class);
            startActivity(welcome);
        }

        setContentView(R.layout.activity_home);

        textProtection = findViewById(R.id.protectionText);
        textOK = findViewById(R.id.ok);
        textNOT = findViewById(R.id.protectionNot);
        textProtected = findViewById(R.id.protectedText);
        textBatteryPercentage = findViewById(R.id.batteryPercentage);
        TextView remainingBatteryTitleText = findViewById(R.id.remainingBatteryTitle);

        // If the font asset cannot be loaded, the exception is swallowed and the views keep their
        // default typeface.
        try {
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/DeconditionedReflex.otf");
            textProtection.setTypeface(font);
            textOK.setTypeface(font);
            textNOT.setTypeface(font);
            textProtected.setTypeface(font);
            remainingBatteryTitleText.setTypeface(font);
            textBatteryPercentage.setTypeface(font);
        } catch (Exception e) { }

        // Spawn the loop to check if everything is OK.
        runnableRefreshLoop = new Runnable() {
            @Override
            public void run() {
                // Check the status and read the beacon battery level.
                checkStatus();
                // Read again on every pass, so a newly stored level shows up within five seconds.
                // A negative value is shown as "-", and 87 is shown as "87%".
                int batteryLevel = AppConfigManager.getInstance(getApplicationContext()).
                        getBeaconBatteryLevelFromSharedSettings();

                final String strBatteryLevel;
                if (batteryLevel < 0) {
                    strBatteryLevel = "-";
                } else {
                    strBatteryLevel = String.valueOf(batteryLevel) + "%";
                }

                // Change battery percentage and protection status.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The handler already runs on the main thread, so runOnUiThread executes
                        // this at once. Both pairs are set on every pass, so a change of
                        // protectionActive shows up on the next refresh.
                        textBatteryPercentage.setText(strBatteryLevel);
                        if (protectionActive) {
                            textProtection.setVisibility(View.VISIBLE);
                            textOK.setVisibility(View.VISIBLE);
                            textNOT.setVisibility(View.INVISIBLE);
                            textProtected.setVisibility(View.INVISIBLE);
                        } else {
                            textProtection.setVisibility(View.INVISIBLE);
                            textOK.setVisibility(View.INVISIBLE);
                            textNOT.setVisibility(View.VISIBLE);
                            textProtected.setVisibility(View.VISIBLE);
                        }
                    }
                });

                // Re-launch the loop.
                refreshHandler.postDelayed(runnableRefreshLoop, 5000);
            }
        };
        // Only the first pass is posted here; each pass posts the next one 5000 ms later as its
        // last step.
        refreshHandler.post(runnableRefreshLoop);
    }

    /**
     * Launch the settings activity.
     */
    public void onSettingsButtonClick(View view) {
        Intent settings = new Intent(this, SettingsActivity.class);
        startActivity(settings);
    }

    /**
     * Launch the bug report activity.
     */
    public void onBugReportButtonClick(View view) {
        Intent bugReport = new Intent(this, BugReportActivity.class);
        startActivity(bugReport);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending repost so the loop stops with the activity; without it, passes would
        // keep running and opening dialogs on a destroyed activity.
        refreshHandler.removeCallbacks(runnableRefreshLoop);
    }

    /**
     * Checks run in a fixed order: global protection, Bluetooth, location, device administration,
     * then permissions. A dialog is shown for an issue only when it differs from the last one
     * shown. Example: with Bluetooth and location both off, only the Bluetooth issue is reported,
     * and the location check is not reached until Bluetooth is on.
     */
    private void checkStatus() {
        Resources resources = getResources();
        Context context = getApplicationContext();
        // Reset on each pass so the status goes back to protected once every issue is resolved,
        // and to the refusal of the last pass's permission request, if any.
        protectionActive = !permissionsRefused;
        permissionsRefused = false;

        // Check if global protection is activated.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference counts as enabled, so global protection starts on.
        boolean protectionEnabled = sharedPref.getBoolean(
                SettingsActivity.PREFERENCE_ENABLE_GLOBAL_PROTECTION, true);

        if (!protectionEnabled) {
            protectionActive = false;
            if (lastMessageDisplayed != MESSAGE_DISPLAYED_GENERAL_PROTECTION_ISSUE) {
                lastMessageDisplayed = MESSAGE_DISPLAYED_GENERAL_PROTECTION_ISSUE;

                SweetAlertDialog notEnabledPopup = new SweetAlertDialog(
                        this, SweetAlertDialog.ERROR_TYPE);
                notEnabledPopup.setTitleText(resources.getString(
                        R.string.general_protection_not_enabled_title));
                notEnabledPopup.setContentText(resources.getString(
                        R.string.general_protection_not_enabled_detail));
                notEnabledPopup.show();
            }
            // Returning here skips every later check and the permission request on this pass.
            return;
        }

        // Check if bluetooth is active.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth adapter gets null here and is treated the same as Bluetooth
        // being off.
        boolean bluetoothAdapterEnabled = false;
        if (mBluetoothAdapter != null) {
            bluetoothAdapterEnabled = mBluetoothAdapter.isEnabled();
        }

        if (!bluetoothAdapterEnabled) {
            protectionActive = false;
            if (lastMessageDisplayed != MESSAGE_DISPLAYED_BLUETOOTH_ISSUE) {
                lastMessageDisplayed = MESSAGE_DISPLAYED_BLUETOOTH_ISSUE;

                SweetAlertDialog notEnabledPopup = new SweetAlertDialog(
                        this, SweetAlertDialog.ERROR_TYPE);
                notEnabledPopup.setTitleText(
                        resources.getString(R.string.bl_not_enabled_title));
                notEnabledPopup.setContentText(
                        resources.getString(R.string.bl_not_enabled_enable_it_detail));
                notEnabledPopup.show();
            }
            return;
        }


        // Check if location service is enabled (Android Marshmallow and above).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            LocationManager mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

            // Location counts as off only when both the GPS and the network providers are
            // disabled. Below Android M this check is skipped entirely.
            if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                    !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Message will be displayed only one time.
                protectionActive = false;

                if (lastMessageDisplayed != MESSAGE_DISPLAYED_GPS_ISSUE) {
                    lastMessageDisplayed = MESSAGE_DISPLAYED_GPS_ISSUE;

                    SweetAlertDialog notEnabledPopup = new SweetAlertDialog(
                            this, SweetAlertDialog.ERROR_TYPE);
                    notEnabledPopup.setTitleText(
                            resources.getString(R.string.location_disabled_title));
                    notEnabledPopup.setContentText(
                            resources.getString(R.string.location_disabled_enable_it));
                    notEnabledPopup.show();
                }
                return;
            }
        }

        // Check if device admin mode is enable.
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName comp = new ComponentName(this, RakwinDeviceAdmin.class);

        // A null policy manager counts as administration not being active. Unlike the checks
        // above, this one does not return, so the permission request still runs on this pass.
        if (devicePolicyManager == null || !devicePolicyManager.isAdminActive(comp)) {
            // Message will be displayed only one time.
            protectionActive = false;

            if (lastMessageDisplayed != MESSAGE_DISPLAYED_ADMINISTRATOR_ISSUE) {
                lastMessageDisplayed = MESSAGE_DISPLAYED_ADMINISTRATOR_ISSUE;

                SweetAlertDialog notEnabledPopup = new SweetAlertDialog(
                        this, SweetAlertDialog.ERROR_TYPE);
                notEnabledPopup.setTitleText(
                        resources.getString(R.string.admin_not_enabled_title));
                notEnabledPopup.setContentText(
                        resources.getString(R.string.admin_not_enabled_detail));
                notEnabledPopup.show();
            }
        }


        // Check permissions.
        new Permissive.Request(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN)
                .whenPermissionsRefused(new PermissionsRefusedListener() {
                    @Override
                    public void onPermissionsRefused(String[] permission) {
                        // Message will be displayed only one time.
                        protectionActive = false;
                        // Trace: a refusal during pass 1 sets this flag. Pass 2 then starts with
                        // protectionActive false and clears the flag. Pass 3 starts from true
                        // again unless the request made in pass 2 was refused too.
                        permissionsRefused = true;

                        if (lastMessageDisplayed != MESSAGE_DISPLAYED_PERMISSION_ISSUE) {
                            lastMessageDisplayed = MESSAGE_DISPLAYED_PERMISSION_ISSUE;
                            // The owner is HomeActivity.this because inside the listener, this
                            // refers to the anonymous class.
                            Resources resources = getResources();
                            SweetAlertDialog notEnabledPopup = new SweetAlertDialog(
                                    HomeActivity.this, SweetAlertDialog.ERROR_TYPE);
                            notEnabledPopup.setTitleText(
                                    resources.getString(R.string.location_disabled_title));
                            notEnabledPopup.setContentText(
                                    resources.getString(R.string.location_disabled_detail));
                            notEnabledPopup.show();
                        }
                    }
                })
                .execute(this);
    }
}
