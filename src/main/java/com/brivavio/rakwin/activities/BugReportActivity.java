/*
 * Collects a bug report, made of a cause picked from a spinner and a required free-text
 * description, and sends it through DebugHelper on a worker thread while a progress dialog that
 * cannot be dismissed is shown. The cause constants are also positions in bugCauseList, so the
 * selected spinner index maps straight back to the translated label that gets sent. A failed check
 * marks the field red and sends nothing. After sending, a success dialog closes the activity when
 * confirmed, and a failure dialog leaves the form open for another try.
 */
package com.brivavio.rakwin.activities;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.brivavio.rakwin.R;
import com.brivavio.rakwin.debug.DebugHelper;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity is used to send beta debugging reports.
 */

public class BugReportActivity extends AppCompatActivity {

    /**
     * Each constant is both its insert position in bugCauseList and the spinner index it is
     * compared against, so the values must stay 0 to 4 in this order. Index 0 is a prompt, not a
     * real cause.
     */
    private final int BUG_CAUSE_PLACEHOLDER = 0;
    private final int BUG_CAUSE_ALARM_TRIGGERS_FOR_NO_REASON = 1;
    private final int BUG_CAUSE_ALARM_DOES_NOT_TRIGGER = 2;
    private final int BUG_CAUSE_ALARM_TRIGGERS_TOO_LATE = 3;
    private final int BUG_CAUSE_OTHER = 4;

    private List<String> bugCauseList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide title bar
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_bug_report);

        // Lifts StrictMode's thread checks on the main thread; the report itself is sent from its
        // own thread.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        MaterialSpinner bugCauseSpinner = findViewById(R.id.bugCause);

        Resources res = getResources();

        // Load translated strings
        bugCauseList.add(BUG_CAUSE_PLACEHOLDER, res.getString(R.string.select_in_list));
        bugCauseList.add(BUG_CAUSE_ALARM_TRIGGERS_FOR_NO_REASON, res.getString(R.string.bug_report_cause_alarm_triggers_for_no_reason));
        bugCauseList.add(BUG_CAUSE_ALARM_DOES_NOT_TRIGGER, res.getString(R.string.bug_report_cause_alarm_does_not_trigger));
        bugCauseList.add(BUG_CAUSE_ALARM_TRIGGERS_TOO_LATE, res.getString(R.string.bug_report_cause_alarm_triggers_too_late));
        bugCauseList.add(BUG_CAUSE_OTHER, res.getString(R.string.bug_report_cause_other));

        // Set spinner content
        bugCauseSpinner.setItems(bugCauseList);

        final TextView bugReportTitle = findViewById(R.id.bugReportTitle);
        final TextView selectInList = findViewById(R.id.selectInList);
        final TextView descriptionTitle = findViewById(R.id.descriptionTitle);
        final TextView sendMyBugReport = findViewById(R.id.sendMyBugReport);

        // If either font asset fails to load, the exception is swallowed and the views keep their
        // layout typefaces.
        try {
            Typeface awesomeFont = Typeface.createFromAsset(getAssets(), "fonts/DeconditionedReflex.otf");
            Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/SadanaSquare.ttf");

            bugReportTitle.setTypeface(awesomeFont);
            selectInList.setTypeface(customFont);
            descriptionTitle.setTypeface(customFont);
            sendMyBugReport.setTypeface(awesomeFont);

        } catch(Exception ex) { }
    }

    public void onBugReportSubmitButtonClick(View view) {
        final Resources res = getResources();
        final MaterialSpinner causeSpinner = findViewById(R.id.bugCause);
        final EditText textarea = findViewById(R.id.moreInfoTextarea);

        // Both fields are reset to white first so that a red mark from an earlier failed attempt
        // clears once the input is fixed.
        causeSpinner.setBackgroundColor(res.getColor(R.color.colorWhite));
        textarea.setBackgroundColor(res.getColor(R.color.colorWhite));

        final int selectedCauseIndex = causeSpinner.getSelectedIndex();
        // Trimming makes text that is only whitespace count as empty.
        final String bugDetail = textarea.getText().toString().trim();

        // User forgot to select a cause
        if(selectedCauseIndex == BUG_CAUSE_PLACEHOLDER) {
            // The checks run in order, so each click marks only the first problem. For example,
            // with no cause selected and no text entered, only the spinner turns red.
            causeSpinner.setBackgroundColor(res.getColor(R.color.colorRed));
            return;
        }

        // User forgot to give more details
        if(bugDetail.isEmpty()) {
            textarea.setBackgroundColor(res.getColor(R.color.colorRed));
            return;
        }

        // This relies on the list order matching the spinner order set in onCreate. For example,
        // index 3 gives the "triggers too late" label.
        final String selectedCauseText = bugCauseList.get(selectedCauseIndex);

        final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(BugReportActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        sweetAlertDialog.setTitleText(res.getString(R.string.bug_report_sending_in_progress));
        sweetAlertDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.colorLightBlue));
        // The dialog cannot be cancelled, so the user cannot dismiss the progress view while the
        // send is still running.
        sweetAlertDialog.setCancelable(false);
        // Sending starts only once the dialog is shown. It runs on its own thread so the network
        // does not block the main thread, which then shows the result.
        sweetAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Send beta debugging report
                        final boolean isDone = DebugHelper.sendBetaReport(
                                getApplicationContext(), selectedCauseText, bugDetail
                        );
                        // sendBetaReport's boolean result tells whether the send succeeded, and it
                        // is read inside the Runnable that runs on the UI thread, where dialogs
                        // must be handled.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The progress dialog is closed before either result dialog opens,
                                // so the two are never shown together.
                                sweetAlertDialog.cancel();

                                // Report sent, display success view
                                if(isDone) {
                                    final SweetAlertDialog doneDialog = new SweetAlertDialog(BugReportActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                                    // This dialog can be cancelled, so dismissing it leaves the
                                    // activity open; only the confirm button calls finish.
                                    doneDialog.setCancelable(true);
                                    doneDialog.setTitleText(res.getString(R.string.bug_report_done_title));
                                    doneDialog.setContentText(res.getString(R.string.bug_report_done_text));
                                    doneDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            // Close activity when user confirms
                                            finish();
                                        }
                                    });
                                    doneDialog.show();
                                }
                                else {
                                    // Report sending failed, display error view
                                    // The user can close the dialog and try again later
                                    final SweetAlertDialog doneDialog = new SweetAlertDialog(BugReportActivity.this, SweetAlertDialog.ERROR_TYPE);
                                    doneDialog.setTitleText(res.getString(R.string.bug_report_failed_title));
                                    doneDialog.setContentText(res.getString(R.string.bug_report_failed_text));
                                    doneDialog.show();
                                }
                            }
                        });
                    }
                }).start();
            }
        });
        // Showing the dialog fires the show listener above, and that listener is what starts the
        // send.
        sweetAlertDialog.show();
    }
}
