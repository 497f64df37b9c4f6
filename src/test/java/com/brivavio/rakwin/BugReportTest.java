/*
 * Tests BugReportActivity against an HttpsServer from BugReportServer, which stores each report it
 * receives in a temporary directory. A test fills in the cause spinner and the detail field,
 * clicks send and advances the main looper. It then waits in sent until the progress dialog is
 * replaced. The tests check the resulting dialog title, the report files, the colours of the
 * fields, or whether the activity finishes.
 */
package com.brivavio.rakwin;

import android.bluetooth.BluetoothAdapter;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;

import com.brivavio.rakwin.activities.BugReportActivity;
import com.brivavio.rakwin.beacons.BLEScanner;
import com.brivavio.rakwin.stubs.BugReportServer;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static com.brivavio.rakwin.PairingTest.confirm;
import static com.brivavio.rakwin.PairingTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BugReportTest extends ResetsAppState {
    private HttpsServer server;
    private Path reports;
    private BugReportActivity activity;

    @Before
    public void serverUp() throws Exception {
        // A new directory for each test, so the file counts start at zero.
        reports = Files.createTempDirectory("reports");
        // The server reads the keystore at stubs/server/bugreports.p12 for its TLS setup.
        server = BugReportServer.start(Paths.get("stubs", "server", "bugreports.p12"), reports);
        activity = Robolectric.setupActivity(BugReportActivity.class);
    }

    @After
    public void serverDown() {
        server.stop(0);
    }

    /**
     * Returns the latest dialog after 10 ms on the looper. When nothing was shown this is null,
     * which is how the validation test checks that sending never started.
     */
    private SweetAlertDialog click(int cause, String detail) {
        ((MaterialSpinner) activity.findViewById(R.id.bugCause)).setSelectedIndex(cause);
        ((EditText) activity.findViewById(R.id.moreInfoTextarea)).setText(detail);
        activity.findViewById(R.id.sendMyBugReport).performClick();
        idle(10);
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog the report ends on, once its sending, off the main thread, is over. */
    private static SweetAlertDialog sent(SweetAlertDialog shown) throws InterruptedException {
        // Waits up to 1000 rounds of 10 ms. Thread.sleep lets real time pass for the sending
        // thread, because idle only moves the looper's virtual clock. The loop stops early once
        // the dialog is gone or is no longer the progress type.
        for (int i = 0; i < 1000 && shown != null && shown.getAlerType() == SweetAlertDialog.PROGRESS_TYPE; i++) {
            Thread.sleep(10);
            idle(10);
            shown = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        }
        return shown;
    }

    private SweetAlertDialog submit(int cause, String detail) throws InterruptedException {
        return sent(click(cause, detail));
    }

    private int color(int id) {
        View view = activity.findViewById(id);
        // MaterialSpinner keeps the colour set on it for its own background drawable.
        return view instanceof MaterialSpinner ? ReflectionHelpers.getField(view, "backgroundColor") : ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void aFilledReportReachesTheServerWithTheAppsLog() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Stopping the scan first writes the "Stopping the scan..." log line, which the report
        // must then contain.
        BLEScanner.getInstance(activity).stopScan();
        SweetAlertDialog sending = click(2, "It stayed silent");
        assertEquals(activity.getString(R.string.bug_report_sending_in_progress), sending.getTitleText());
        SweetAlertDialog done = sent(sending);
        assertEquals(activity.getString(R.string.bug_report_done_title), done.getTitleText());
        File[] sent = reports.toFile().listFiles();
        assertEquals(1, sent.length);
        String report = new String(Files.readAllBytes(sent[0].toPath()), "UTF-8");
        // Spinner index 2 must map to the "alarm does not trigger" cause text.
        assertTrue(report.contains("user-cause: " + activity.getString(R.string.bug_report_cause_alarm_does_not_trigger)));
        assertTrue(report.contains("user-detail: It stayed silent"));
        assertTrue(report.contains("anti-theft-status: ACTIF"));
        assertTrue(report.contains("alarm-sensitivity: 6000"));
        assertTrue(report.contains("BLEScanner: Stopping the scan..."));
        confirm(done);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMissingCauseOrDetailIsMarkedRedAndNothingIsSent() throws Exception {
        // Index 0 counts as no cause, so the spinner turns red.
        submit(0, "detail");
        assertEquals(activity.getColor(R.color.colorRed), color(R.id.bugCause));
        // A detail of spaces only counts as empty. The valid cause at index 1 turns the spinner
        // white again, and the detail field turns red.
        submit(1, "  ");
        assertEquals(activity.getColor(R.color.colorWhite), color(R.id.bugCause));
        assertEquals(activity.getColor(R.color.colorRed), color(R.id.moreInfoTextarea));
        assertEquals(0, reports.toFile().listFiles().length);
        // No report file and no dialog, so invalid input never reaches the sending step.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withTheServerDownTheFailureShows() throws Exception {
        // With the server stopped before submitting, the connection fails. The failure dialog then
        // shows, and the activity stays open.
        server.stop(0);
        assertEquals(activity.getString(R.string.bug_report_failed_title), submit(4, "detail").getTitleText());
        assertFalse(activity.isFinishing());
    }
}
