/*
 * Builds a diagnostic report from the device log buffer, device fields, stored beacon identifiers,
 * several app preference values and the user's own description, then posts it as a form.
 * sendBetaReport drives the flow: fetchLogs collects the log text, and gzipAndBase64 packs it into
 * one form field. The boolean result is true only when the server answers with HTTP 200.
 */
package com.brivavio.rakwin.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.github.kevinsawicki.http.HttpRequest;
import com.brivavio.rakwin.activities.SettingsActivity;
import com.brivavio.rakwin.config.AppConfigManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class DebugHelper {

    public static boolean sendBetaReport(Context context, String userCause, String userDetail) {
        String logs = fetchLogs();
        // Only a failure to run or read logcat aborts the report. An empty buffer yields an empty
        // string, and the report is still sent.
        if (logs == null) {
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, String> fields = new HashMap<>();
        fields.put("manufacturer", Build.MANUFACTURER);
        fields.put("model", Build.MODEL);
        fields.put("android-version", String.valueOf(Build.VERSION.SDK_INT));
        fields.put("android-version-release", Build.VERSION.RELEASE);
        fields.put("instance-id", AppConfigManager.getInstance(context).getBeaconInstanceIDFromSharedSettings());
        fields.put("mac-address", AppConfigManager.getInstance(context).getBeaconMacAddressFromSharedSettings());
        // The defaults apply when a setting was never stored, so an untouched switch is reported
        // in its default state rather than left out.
        fields.put("anti-theft-status", prefs.getBoolean(SettingsActivity.PREFERENCE_ENABLE_GLOBAL_PROTECTION, true) ? "ACTIF" : "INACTIF");
        fields.put("anti-cloning-status", prefs.getBoolean(SettingsActivity.PREFERENCE_ENABLE_ANTI_CLONING_PROTECTION, true) ? "ACTIF" : "INACTIF");
        fields.put("alarm-sensitivity", prefs.getString(SettingsActivity.PREFERENCE_ALARM_SENSITIVITY, "6000"));
        fields.put("bluetooth-periodic-restart", prefs.getBoolean(SettingsActivity.PREFERENCE_ENABLE_BLUETOOTH_PERIODIC_RESTART, false) ? "ACTIF" : "INACTIF");
        fields.put("user-cause", userCause);
        fields.put("user-detail", userDetail);
        fields.put("log-data", gzipAndBase64(logs));
        // The request runs synchronously on the calling thread. On Android's main thread the
        // network call throws, which lands in the catch and returns false, so callers need a
        // background thread.
        try {
            return HttpRequest.post("https://bugreports.example/send-bug-reports.php").form(fields).ok();
        } catch (Exception e) {
            return false;
        }
    }

    private static String fetchLogs() {
        StringBuilder buf = new StringBuilder();
        Process process = null;
        try {
            // -d dumps the existing buffer and exits instead of streaming, which lets the read
            // loop reach end of stream. -v time puts a timestamp in front of each line.
            process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
            BufferedReader bufferedReader = new BufferedReader(
                                                new InputStreamReader(process.getInputStream()), 4096);
            String line;
            String separator = System.getProperty("line.separator");
            while ((line = bufferedReader.readLine()) != null) {
                buf.append(line);
                buf.append(separator);
            }
            return buf.toString();
        } catch (Exception e) {
            return null;
        } finally {
            // Also closes the process's streams, which the reader reads from.
            if (process != null) process.destroy();
        }
    }

    private static String gzipAndBase64(String text) {
        try {
            // The gzip stream must be closed before toByteArray, because close writes the final
            // block and trailer; bytes taken earlier would be a truncated archive. Text is encoded
            // with the platform default charset, which is UTF-8 on Android.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(text.length());
            GZIPOutputStream gos = new GZIPOutputStream(bos);
            gos.write(text.getBytes());
            gos.close();
            byte[] compressed = bos.toByteArray();
            bos.close();
            // Base64.DEFAULT inserts line breaks into the output.
            return Base64.encodeToString(compressed, Base64.DEFAULT);
        } catch (Exception e) {
            // On failure the raw log text goes out in the same field, so the receiver may get
            // either base64 gzip or plain text.
            return text;
        }
    }

}
