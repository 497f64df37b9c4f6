/*
 * Shows a page of troubleshooting text styled with two fonts loaded from assets, and its retry
 * button restarts the whole app process, opening HomeActivity. The layout and the font assets must
 * provide every view id and font file this class looks up.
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

public class BeaconNotListedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_beacon_not_listed);

        // Get views
        final TextView notListedTitle = findViewById(R.id.notListedTitle);
        final TextView checkBattery = findViewById(R.id.checkBattery);
        final TextView checkBatteryAdvice = findViewById(R.id.checkBatteryAdvice);
        final TextView doneRetry = findViewById(R.id.doneRetry);
        final TextView permissionIssue = findViewById(R.id.permissionIssue);
        final TextView permissionIssueAdvice = findViewById(R.id.permissionIssueAdvice);
        final TextView gotItRetry = findViewById(R.id.gotItRetry);
        final TextView bluetoothIssue = findViewById(R.id.bluetoothIssue);
        final TextView bluetoothIssueAdvice = findViewById(R.id.bluetoothIssueAdvice);
        final TextView doneRetryBluetooth = findViewById(R.id.doneRetryBluetooth);
        final TextView nothingWorked = findViewById(R.id.nothingWorked);

        try {
            // A failure to load either font is swallowed, so the views keep their layout
            // typefaces.
            Typeface awesomeFont = Typeface.createFromAsset(getAssets(), "fonts/DeconditionedReflex.otf");
            Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/SadanaSquare.ttf");

            notListedTitle.setTypeface(awesomeFont);

            nothingWorked.setTypeface(customFont);

            checkBattery.setTypeface(customFont);
            checkBatteryAdvice.setTypeface(customFont);
            // Each retry label uses the display font to match the title, while the explanations
            // beside it use the body font.
            doneRetry.setTypeface(awesomeFont);

            permissionIssue.setTypeface(customFont);
            permissionIssueAdvice.setTypeface(customFont);
            gotItRetry.setTypeface(awesomeFont);

            bluetoothIssue.setTypeface(customFont);
            bluetoothIssueAdvice.setTypeface(customFont);
            doneRetryBluetooth.setTypeface(awesomeFont);

        } catch(Exception e) { }
    }

    /**
     * The View parameter lets the layout use this method as a click handler.
     */
    public void restartAppClick(View view) {
        final Intent intent = new Intent(this, HomeActivity.class);
        // The process is restarted rather than only HomeActivity being reopened, so all in-memory
        // app state is rebuilt before the next attempt.
        ProcessPhoenix.triggerRebirth(getApplicationContext(), intent);
    }
}
