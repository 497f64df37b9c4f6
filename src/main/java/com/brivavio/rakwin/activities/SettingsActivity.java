/*
 * Holds the preference keys that other screens use to read settings, and shows the settings
 * layout, which is all onCreate does. HomeActivity, for example, reads
 * PREFERENCE_ENABLE_GLOBAL_PROTECTION from the default shared preferences and treats a missing
 * value as enabled.
 */
package com.brivavio.rakwin.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.brivavio.rakwin.R;

/**
 * Allow to change various global options.
 */

public class SettingsActivity extends AppCompatActivity {

    public static String PREFERENCE_ENABLE_GLOBAL_PROTECTION = "rakwin_enable_global_protection";
    public static String PREFERENCE_ALARM_SENSITIVITY = "rakwin_alarm_sensitivity";
    public static String PREFERENCE_UNPAIR_BUTTON = "rakwin_unpair_button";
    public static String PREFERENCE_ENABLE_ANTI_CLONING_PROTECTION = "rakwin_enable_anti_cloning_protection";
    public static String PREFERENCE_ENABLE_BLUETOOTH_PERIODIC_RESTART = "rakwin_enable_bluetooth_periodic_restart";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

    }
}
