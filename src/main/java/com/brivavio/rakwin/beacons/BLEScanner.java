/*
 * Watches for one configured beacon over Bluetooth LE and turns its presence and absence into
 * local broadcasts. The single instance from getInstance starts a scan filtered to one MAC
 * address. Every scan result pushes back a timeout runnable and broadcasts a detection, and
 * Eddystone telemetry frames also yield a battery-voltage broadcast. If no result arrives in time,
 * a timeout broadcast repeats at that period until the beacon returns. While scanning, a second
 * runnable periodically power-cycles the adapter when a preference allows it; startScan and
 * stopScan post and clear both runnables.
 */
package com.brivavio.rakwin.beacons;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brivavio.rakwin.activities.SettingsActivity;
import com.brivavio.rakwin.config.AppConfigManager;
import com.brivavio.rakwin.services.BeaconForegroundServiceMonitor;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class BLEScanner {
	/**
	 * The first service-data byte is compared with this value to pick out Eddystone telemetry
	 * frames.
	 */
	private final static byte TYPE_TLM = 0x20;
	private final static ParcelUuid EDDYSTONE_SERVICE = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");

	public final static String TAG = BLEScanner.class.getSimpleName();
	
	/** Singleton stuff **/
	private static BLEScanner mBLEScanner = null;
	
	/** Scan related **/
	private static Boolean scannerStarted = false;
	private BluetoothLeScannerCompat mScanner;
	
	/** Context **/
	private Context mContext;
	
	/** Configuration data **/
	private long beaconTimeoutDelay;
	private long bluetoothRestartFrequency;
	private String ourBeaconsMacAddress;
	
	/** Scan callback, used to capture informations about found devices **/
	private ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// The timer is reset before any validation, so even a result with unusable service
			// data counts as a sighting and delays the timeout.
			resetTimeoutTimer();
			
			Log.d(TAG, "Our keyring has been detected !");
			
			// Send a broadcast telling that we have felt the keyring !
			Intent broadcastIntent = new Intent(BeaconApplication.BEACON_DETECTED_EVENT_NAME);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
			
			byte[] serviceData = result.getScanRecord().getServiceData(EDDYSTONE_SERVICE);
			if (serviceData == null || serviceData.length < 1) {
				Log.w(TAG, "Invalid Eddystone scan result.");
				return;
			}

			// The byte widens with its sign, which is harmless here because the telemetry value is
			// positive.
			int frameType = serviceData[0];
			if (TYPE_TLM == frameType) {
				if (serviceData.length < 4) {
					Log.w(TAG, "Invalid Eddystone scan result.");
					return;
				}
				
				// A non-zero version byte is only logged; the voltage bytes are still read.
				if (serviceData[1] != 0) {
					Log.w(TAG, "Unknown telemetry version");
				}
				
				Log.d(TAG, "Oh, this is telemetry information !");
				
				// The two bytes are read big-endian, and masking with 0xFF stops sign extension.
				// For example, 0x0B and 0xB8 give 0x0BB8 = 3000, whereas the unmasked 0xB8 would
				// be -72.
				int batt_voltage = ((serviceData[2] & 0xFF) << 8) + (serviceData[3] & 0xFF);
				
				// We can now broadcast the data !
				Intent batteryIntent = new Intent(BeaconApplication.BATTERY_DATA_RECEIVED_EVENT_NAME);
				batteryIntent.putExtra(BeaconApplication.BATTERY_DATA_RECEIVED_EVENT_NAME, batt_voltage);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(batteryIntent);
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
		}

		@Override
		public void onScanFailed(int errorCode) {
			Log.wtf(TAG, "Hmm, something failed in the scan...");
		}
	};
	
	/** Scan hysteresis **/
	private Handler timeoutHandler = new Handler();
	private Runnable beaconTimeoutNotifierTask = new Runnable() {
		@Override
		public void run() {
			Log.wtf(TAG, "Oh noes, our keyring has disappeared !");
			
			// Send a broadcast telling that we have lost the keyring !
			Intent broadcastIntent = new Intent(BeaconApplication.BEACON_DETECTION_TIMEOUT_EVENT_NAME);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
			
			
			// Restart the loop for the next timeout event
			timeoutHandler.removeCallbacksAndMessages(null);
			// Reposting makes the timeout broadcast repeat while the beacon stays absent. With
			// 6000 ms, it fires at 6 s, 12 s and so on, until a result calls resetTimeoutTimer.
			timeoutHandler.postDelayed(beaconTimeoutNotifierTask, beaconTimeoutDelay);
		}
	};
	
	/** Automatic Bluetooth restart **/
	private Handler restartBLEHandler = new Handler();
	private Runnable restartBluetoothTask = new Runnable() {
		@Override
		public void run() {
			// Check if we have to restart the Bluetooth engine
			if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(SettingsActivity.PREFERENCE_ENABLE_BLUETOOTH_PERIODIC_RESTART, false)) {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (adapter != null) {
					Log.wtf(TAG, "Restarting Bluetooth to prevent crashes...");
					
					// stopScan also clears this handler, which is why the repost at the end of run
					// comes after it.
					stopScan(); // Stop the scan !
					
					BeaconForegroundServiceMonitor.getInstance().setServiceStatus(BeaconForegroundServiceMonitor.SERVICE_STOPPED);
					adapter.disable();
					// This blocks the handler's thread for one second between disable and enable.
					SystemClock.sleep(1000);
					adapter.enable();
				}
			}
			
			// Restart the loop for the next Bluetooth restart
			restartBLEHandler.removeCallbacksAndMessages(null);
			// The task is rescheduled even when the preference is off, so turning the preference
			// on takes effect at the next tick.
			restartBLEHandler.postDelayed(restartBluetoothTask, bluetoothRestartFrequency);
		}
	};
	
	
	private BLEScanner() {
		mScanner = BluetoothLeScannerCompat.getScanner();
	}
	
	public void init(Context context) {
		mContext = context;

		// Any exception skips the remaining assignments and leaves those fields at their earlier
		// values: zero or null on the first call.
		try {
			final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			
			this.ourBeaconsMacAddress = AppConfigManager.getInstance(mContext).getBeaconMacAddressFromSharedSettings();
			// The sensitivity is stored as a string preference and parsed here; "6000" is used
			// when the key is absent.
			this.beaconTimeoutDelay = Integer.valueOf(defaultSharedPreferences.getString(SettingsActivity.PREFERENCE_ALARM_SENSITIVITY, "6000"));
			this.bluetoothRestartFrequency = Long.parseLong(AppConfigManager.getInstance(mContext).getConfigProperty("rakwin_bluetooth_restart_frequency", mContext));
		} catch (Exception e) { }
	}
	
	public static synchronized BLEScanner getInstance(Context context) {
		if (mBLEScanner == null) {
			synchronized (BLEScanner.class) {
				if (mBLEScanner == null) {
					mBLEScanner = new BLEScanner();
					// init runs only once, with the first context passed in; later contexts are
					// ignored.
					mBLEScanner.init(context);
				}
			}
		}
		return mBLEScanner;
	}
	
	public void updateScanSensitivity() {
		beaconTimeoutDelay = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(mContext).getString(SettingsActivity.PREFERENCE_ALARM_SENSITIVITY, "6000"));
		
		if (scannerStarted) {
			// Rescheduling only while scanning means the new delay applies at once, without
			// posting a timer when no scan is running.
			resetTimeoutTimer();
		}
	}
	
	public void startScan() {
		// The static flag makes repeated starts do nothing until stopScan clears it.
		if (scannerStarted) return;
		
		Log.d(TAG, "Starting the scan...");
		
		// Initialize the timeout timer
		resetTimeoutTimer();
		
		// A report delay of 0 sends each result to onScanResult individually, which is why the
		// batch callback is empty.
		ScanSettings settings = new ScanSettings.Builder()
				.setLegacy(false)
				.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
				.setReportDelay(0)
				.setUseHardwareBatchingIfSupported(false)
				.setUseHardwareFilteringIfSupported(true)
				.build();
		
		List<ScanFilter> filters = new ArrayList<ScanFilter>();
		// The only filter is the configured device address.
		filters.add(new ScanFilter.Builder().setDeviceAddress(ourBeaconsMacAddress).build());
		
		mScanner.startScan(filters, settings, mScanCallback);
		scannerStarted = true;
		
		// Start our timer
		timeoutHandler.postDelayed(beaconTimeoutNotifierTask, beaconTimeoutDelay);
		restartBLEHandler.postDelayed(restartBluetoothTask, bluetoothRestartFrequency);
	}
	
	public void stopScan() {
		Log.d(TAG, "Stopping the scan...");

		mScanner.stopScan(mScanCallback);
		
		// Kill the timer !
		timeoutHandler.removeCallbacksAndMessages(null);
		restartBLEHandler.removeCallbacksAndMessages(null);
		
		// The flag is cleared last, after both handlers are emptied, so a later startScan posts
		// fresh runnables.
		scannerStarted = false;
	}
	
	public void resetTimeoutTimer() {
		// Removing all callbacks first keeps at most the freshly posted runnable pending, so each
		// sighting restarts the full delay.
		timeoutHandler.removeCallbacksAndMessages(null);
		timeoutHandler.postDelayed(beaconTimeoutNotifierTask, beaconTimeoutDelay);
	}
}
