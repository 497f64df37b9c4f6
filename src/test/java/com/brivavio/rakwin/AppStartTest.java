/*
 * Checks a launch with nothing paired: HomeActivity must start WelcomeActivity, show "-" as the
 * battery percentage and start no service.
 */
package com.brivavio.rakwin;

import android.content.Intent;
import android.widget.TextView;

import com.brivavio.rakwin.activities.HomeActivity;
import com.brivavio.rakwin.activities.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends ResetsAppState {

    @Test
    public void unpairedHomeOpensWelcomeAndShowsNoBattery() {
        // setup runs create, start and resume, so whatever HomeActivity does in those callbacks
        // has already happened.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("-", ((TextView) home.findViewById(R.id.batteryPercentage)).getText().toString());
        // A null next service means that no service was started at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
