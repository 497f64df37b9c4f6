/*
 * Shows a static page of usage tips, styles its text with two fonts loaded from assets, and its
 * button restarts the whole app process, opening HomeActivity.
 */
package com.brivavio.rakwin.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.brivavio.rakwin.R;
import com.jakewharton.processphoenix.ProcessPhoenix;

/**
 * This activity is not linked to app business logic,
 * it just gives some advices to user regarding safe
 * usage of beacon.
 */

public class AdviceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_advice);

        // Get views
        final TextView adviceTitle = findViewById(R.id.adviceTitle);
        final TextView followThisAdvice = findViewById(R.id.followThisAdvice);
        final TextView keepBluetoothOn = findViewById(R.id.keepBluetoothOn);
        final TextView keepBluetoothOnAdvice = findViewById(R.id.keepBluetoothOnAdvice);
        final TextView launchRegularly = findViewById(R.id.launchRegularly);
        final TextView launchRegularlyAdvice = findViewById(R.id.launchRegularlyAdvice);
        final TextView doNotAttach = findViewById(R.id.doNotAttach);
        final TextView doNotAttachAdvice = findViewById(R.id.doNotAttachAdvice);
        final TextView gotItThanks = findViewById(R.id.gotItThanks);

        // Try to modify app fonts
        try {

            // If either font asset fails to load, the exception is swallowed and every view keeps
            // its layout typeface.
            Typeface awesomeFont = Typeface.createFromAsset(getAssets(), "fonts/DeconditionedReflex.otf");
            Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/SadanaSquare.ttf");

            // The title and the button get the display font, and the body text gets the other
            // font.
            adviceTitle.setTypeface(awesomeFont);
            followThisAdvice.setTypeface(customFont);
            keepBluetoothOn.setTypeface(customFont);
            keepBluetoothOnAdvice.setTypeface(customFont);
            launchRegularly.setTypeface(customFont);
            launchRegularlyAdvice.setTypeface(customFont);
            doNotAttach.setTypeface(customFont);
            doNotAttachAdvice.setTypeface(customFont);

            gotItThanks.setTypeface(awesomeFont);

        } catch(Exception ex) { }
    }

    /**
     * The View parameter lets the layout use this method as a click handler.
     */
    public void onClickRestartButton(View view) {
        // App restart without reopen the activity
        Intent intent = new Intent(this, HomeActivity.class);
        // triggerRebirth ends the current process and starts a new one that launches this intent,
        // so all in-memory state, including singletons such as ActionManager, starts over.
        ProcessPhoenix.triggerRebirth(getApplicationContext(), intent);
    }
}
