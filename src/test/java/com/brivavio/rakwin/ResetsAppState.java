package com.brivavio.rakwin;

import com.brivavio.rakwin.actions.ActionManager;
import com.brivavio.rakwin.activities.HomeActivity;
import com.brivavio.rakwin.beacons.BLEScanner;
import com.brivavio.rakwin.beacons.BeaconApplication;
import com.brivavio.rakwin.config.AppConfigManager;
import com.brivavio.rakwin.services.BeaconForegroundServiceMonitor;

import android.compat.Compatibility;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;

/**
 * Robolectric keeps one class loader for all tests, so the app's singletons and statics would
 * outlive the test (and the Application) that made them: each test clears them when it ends.
 */
public abstract class ResetsAppState {

    /**
     * As on a device, an app that targets SDK 28 is not told of a cleared SharedPreferences (with
     * a null key); the host would tell it.
     */
    @Before
    public void targetSdk28SharedPreferences() {
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(119147584L)));
    }

    @After
    public void resetAppStatics() throws Exception {
        for (Class<?> type : new Class<?>[]{AppConfigManager.class, BLEScanner.class, ActionManager.class,
                BeaconForegroundServiceMonitor.class, BeaconApplication.class, HomeActivity.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
                field.setAccessible(true);
                Class<?> kind = field.getType();
                field.set(null, kind == Boolean.class ? Boolean.FALSE : kind.isPrimitive() ? Array.get(Array.newInstance(kind, 1), 0) : null);
            }
        }
        // The libraries' singletons (Robolectric drops their final modifiers, so they are named).
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(BluetoothLeScannerCompat.class, "instance", null);
    }
}
