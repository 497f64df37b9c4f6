package com.brivavio.rakwin.beacons;

import android.annotation.TargetApi;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.ArrayMap;
import android.util.Log;

import com.brivavio.rakwin.actions.ActionManager;
import com.brivavio.rakwin.activities.SettingsActivity;
import com.brivavio.rakwin.config.AppConfigManager;
import com.brivavio.rakwin.observers.AudioVolumeObserver;
import com.brivavio.rakwin.observers.OnAudioVolumeChangedListener;
import com.brivavio.rakwin.receivers.BluetoothStatusChangeReceiver;
import com.brivavio.rakwin.receivers.PhoneUnlockReceiver;
import com.brivavio.rakwin.services.BeaconForegroundService;

/**
 * Wires the scanner broadcasts to the password check, password change, battery storage and alarm.
 * It also starts the foreground service at process start.
 */
public class BeaconApplication extends Application {
	private final String TAG = "BLEScanner";
	
	/** Generic singletons **/
	private Context mContext;
	private BLEScanner mBLEScanner;
	private BluetoothAdapter mBluetoothAdapter;
	private ActionManager mActionManager;
	
	/** Bluetooth status monitoring **/
	private static boolean isBluetoothEnabled = false;
	private Handler blStatusHandler;
	/**
	 * Acts only on transitions between polls. While global protection is off, the stored status is
	 * not updated, so a change made then is acted on once protection is back on.
	 */
	private Runnable bluetoothStatusMonitorLoop = new Runnable() {
		@TargetApi(26)
		@Override
		public void run() {
			// We only care about Bluetooth status when the global protection is enabled
			if (PreferenceManager.getDefaultSharedPreferences(BeaconApplication.this).getBoolean(SettingsActivity.PREFERENCE_ENABLE_GLOBAL_PROTECTION, true)) {
				// Check the status of Bluetooth to see the status change
				boolean blStatus = BeaconForegroundService.isBluetoothEnabled();
				if (blStatus != isBluetoothEnabled) {
					// Uh oh, something changed !
					if (blStatus) {
						Log.i(TAG, "Bluetooth has been enabled, cool !");
						
						// Bluetooth has just been enabled, therefore we can restart the Foreground Service
						Intent intent = new Intent(mContext, BeaconForegroundService.class);
			            intent.setAction(BeaconForegroundService.ACTION_START_FOREGROUND_SERVICE);
			            mContext.startForegroundService(intent); // This also handles the case where Bluetooth is activated after being desactivated
					} else {
						Log.i(TAG, "Bluetooth has been disabled, lame !");
						
						// Bluetooth has just been disabled, therefore we can terminate the Foreground Service
						Intent intent = new Intent(mContext, BeaconForegroundService.class);
			            intent.setAction(BeaconForegroundService.ACTION_STOP_FOREGROUND_SERVICE);
			            mContext.startForegroundService(intent);
					}
				}
				
				// Remember the current status for the next check
				isBluetoothEnabled = blStatus;
			}
			
			// Redo the loop
			blStatusHandler.postDelayed(bluetoothStatusMonitorLoop, bluetoothStatusCheckFrequency);
		}	
	};
	
	/** Password related **/
	public static long lastTimePasswordChecked;
	/**
	 * These statics are shared between receivers and GATT callbacks. connectionBound is true while
	 * a GATT exchange is running; it blocks a second connection and suppresses the timeout alarm.
	 */
	public static long passwordCheckFrequency;
	public static long passwordChangeFrequency;
	public static long nbPasswordFailuresInRow = 0;
	private long maxPasswordFailures;
	public static boolean connectionBound = false;
	
	/** Global protection status monitoring **/
	public static boolean globalProtectionStatusChanged = false;

	/** Preferences related **/
	private String ourBeaconsMacAddress;
	
	/** Beacon sight loss related **/
	public static boolean alarmSounded = false;
	private long beaconTimeoutDelay;
	public static final String BEACON_DETECTION_TIMEOUT_EVENT_NAME = "rakwin-beacon-detection-timeout-event";
	public static final String BEACON_DETECTED_EVENT_NAME = "rakwin-beacon-detected-event";
	
	/** Battery woes configuration **/
	public static long bluetoothStatusCheckFrequency;
	
	/** Battery data and password change **/
	public static final String BATTERY_DATA_RECEIVED_EVENT_NAME = "rakwin-battery-data-received-event";
	public static long timeNextPassChange;
	
	/** Audio **/
	private AudioVolumeObserver mAudioVolumeObserver;
	/**
	 * While the alarm is sounding, any change to the music volume is forced back to the maximum.
	 */
	private OnAudioVolumeChangedListener volumeChangedListener = new OnAudioVolumeChangedListener() {
		@Override
		public void onAudioVolumeChanged(int audioStream, int currentVolume) {
			if (alarmSounded) {
				AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE | AudioManager.FLAG_VIBRATE);
			}
		}
	};
	
	/**
	 * Initialization of the Beacon application
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		/** Initialize everything **/
		mContext = getApplicationContext();
		
		// Returning here leaves the scanner, action manager and all receivers unset and
		// unregistered until the next process start.
		if ("".equals(AppConfigManager.getInstance(mContext).getBeaconInstanceIDFromSharedSettings())) return; // We do nothing if the user hasn't finished the configuration wizard
		mActionManager = ActionManager.getInstance(); mActionManager.init(mContext);
		mBLEScanner = BLEScanner.getInstance(mContext);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Setting this to now means the first password check waits a full passwordCheckFrequency
		// after startup.
		lastTimePasswordChecked = System.currentTimeMillis();
		
		// An exception stops parsing at the failing key, and later fields stay 0. With
		// maxPasswordFailures 0, the first GATT failure sounds the alarm.
		try {
			passwordCheckFrequency = Long.valueOf(AppConfigManager.getInstance(mContext).getConfigProperty("rakwin_beacon_password_check_frequency", mContext));
			passwordChangeFrequency = Long.valueOf(AppConfigManager.getInstance(mContext).getConfigProperty("rakwin_beacon_password_change_frequency", mContext));
			maxPasswordFailures = Long.valueOf(AppConfigManager.getInstance(mContext).getConfigProperty("rakwin_beacon_max_password_failures_in_row", mContext));
			bluetoothStatusCheckFrequency = Long.valueOf(AppConfigManager.getInstance(mContext).getConfigProperty("rakwin_bluetooth_status_check_frequency", mContext));
			
			// Get ourBeaconsMac address
			ourBeaconsMacAddress = AppConfigManager.getInstance(mContext).getBeaconMacAddressFromSharedSettings();
			timeNextPassChange = AppConfigManager.getInstance(mContext).getNextPasswordChangeTimeMilli();
			
			// This is overwritten by the sensitivity preference when that changes. It is used only
			// to time a retry after a failed check.
			beaconTimeoutDelay = Long.parseLong(AppConfigManager.getInstance(mContext).getConfigProperty("rakwin_beacon_scan_timeout_time", mContext));
		} catch (Exception e) { }
		
		// Start monitoring phone unlocking
	    registerReceiver(new PhoneUnlockReceiver(), new IntentFilter(Intent.ACTION_USER_PRESENT));
	    
	    // Start monitoring Bluetooth status so to avoid the service to run when we can't anyway
	    registerReceiver(new BluetoothStatusChangeReceiver(), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	    
	    if (Build.VERSION.SDK_INT >= 26) {	    
		    // With the arrival of Android 8 Oreo, we have to manually check if Bluetooth is enabled to restart our service !
		    isBluetoothEnabled = BeaconForegroundService.isBluetoothEnabled();
		    
		    // Create the monitoring loop
		    blStatusHandler = new Handler();
		    blStatusHandler.postDelayed(bluetoothStatusMonitorLoop, bluetoothStatusCheckFrequency);
	    }
	    
	    // Start monitoring the broadcasts !
	    LocalBroadcastManager.getInstance(this).registerReceiver(beaconDetectedReceiver, new IntentFilter(BEACON_DETECTED_EVENT_NAME));
	    LocalBroadcastManager.getInstance(this).registerReceiver(beaconBatteryDataReceiver, new IntentFilter(BATTERY_DATA_RECEIVED_EVENT_NAME));
	    LocalBroadcastManager.getInstance(this).registerReceiver(beaconDetectionTimeoutReceiver, new IntentFilter(BEACON_DETECTION_TIMEOUT_EVENT_NAME));
	    
	    // Start monitoring preference changes
	    final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	    defaultSharedPreferences.registerOnSharedPreferenceChangeListener(prefListener);
	    
	    // Register the volume observer
	    mAudioVolumeObserver = new AudioVolumeObserver(mContext);
	    mAudioVolumeObserver.register(AudioManager.STREAM_MUSIC, volumeChangedListener);
	    
	    // Launch the "always-on" service if needed !
	    if (defaultSharedPreferences.getBoolean(SettingsActivity.PREFERENCE_ENABLE_GLOBAL_PROTECTION, true)) {
	    	if (!BeaconForegroundService.serviceCanBeStarted(mContext)) return;
	    	
            Intent intent = new Intent(mContext, BeaconForegroundService.class);
            intent.setAction(BeaconForegroundService.ACTION_START_FOREGROUND_SERVICE);
            
            // From API 26 a background start needs startForegroundService.
            if (Build.VERSION.SDK_INT >= 26) {
            	mContext.startForegroundService(intent);
            } else {
            	mContext.startService(intent);
            }
	    }
	}
	
	/**
	 * This is the alarm part of the code, called each time something bad happens
	 * (beacon sight lost, too many GATT failures in a row)
	 */
	private void soundTheAlarm() {
		// The flag makes repeated timeouts (the timeout task reschedules itself) run the sequence
		// only once. Nothing here clears it.
		if (!alarmSounded) {
	    	alarmSounded = true;
	
	    	// Desactivate Homescreening !
	    	Log.e(TAG, "Preventing stopping");
			mActionManager.preventStopping();
	    	Log.e(TAG, "Stopping prevented !");
			
	    	// Lock the Android screen quick.
	    	Log.e(TAG, "Locking the screen");
	    	mActionManager.lockScreen();
	    	Log.e(TAG, "Screen locked !");
	    	
	    	// Start the alarm
			Log.e(TAG, "Starting the alarm");
	    	mActionManager.startAlarm();
			Log.e(TAG, "Alarm started !");
		}
	}
	
	/**
	 * The first two alarm steps, without sounding the alarm.
	 */
	private void lockPhone() {
		mActionManager.preventStopping();
		mActionManager.lockScreen();
	}
	
	/**
	 * This broadcast receiver is in charge of sounding the alarm
	 */
	private BroadcastReceiver beaconDetectionTimeoutReceiver = new BroadcastReceiver() {
		// Timeouts during a GATT exchange are ignored. Both GATT callbacks reset the scanner timer
		// when the exchange ends.
		@Override
		public void onReceive(Context context, Intent intent) {		
			/* If connection is bound, we don't care about this event */
	    	if (connectionBound) return;
			
	    	/* SOUND THE ALARM !!!! */
			Log.e(TAG, "Sounding the alarm because beacon sight was lost");
	    	soundTheAlarm();
		}
	};
	
	/** This receiver checks the beacon password and periodically changes it whenever the beacon is detected */
	private BroadcastReceiver beaconDetectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			Long currentTimeMilli = System.currentTimeMillis();
			
			/* First, check if the anti-cloning protection is enabled and if it is time to check the password */
	    	final boolean antiCloningProtectionEnabled = PreferenceManager.getDefaultSharedPreferences(BeaconApplication.this).getBoolean(SettingsActivity.PREFERENCE_ENABLE_ANTI_CLONING_PROTECTION, true);
	    	
	    	// A check is due once more than passwordCheckFrequency has passed since the last one.
	    	if (antiCloningProtectionEnabled && (currentTimeMilli > (lastTimePasswordChecked + passwordCheckFrequency))) {
	    		// Stamped before connecting, so sightings during the exchange do not start another
	    		// check.
	    		lastTimePasswordChecked = System.currentTimeMillis();
	    		
	    		// Launch a connection to the beacon to know the password
	    		BluetoothDevice beaconDevice = mBluetoothAdapter.getRemoteDevice(ourBeaconsMacAddress);
	    		final KBeaconHelper kbH = new KBeaconHelper(beaconDevice, mContext);
	    		kbH.setOnBeaconGattOperationCallback(new OnBeaconGattOperationCallback() {
					@Override
					public void onOperationSuccess(ArrayMap<String, String> successValues) {
						nbPasswordFailuresInRow = 0;
						BLEScanner.getInstance(context).resetTimeoutTimer();
						connectionBound = false;
						// Below API 23, scanning is stopped for the connection and restarted here
						// in both outcomes.
						if (Build.VERSION.SDK_INT < 23) { BLEScanner.getInstance(context).startScan(); }
						Log.d(TAG, "IT WORKED GREAT");
					}
					
					@Override
					public void onOperationFailure(String reason) {
						Log.d(TAG, reason);
						BLEScanner.getInstance(context).resetTimeoutTimer();
						connectionBound = false;
						if (Build.VERSION.SDK_INT < 23) { BLEScanner.getInstance(context).startScan(); }
						
						// If we have failed, we have a second chance in no time !
						lastTimePasswordChecked = System.currentTimeMillis() - passwordCheckFrequency + beaconTimeoutDelay + 1500;
						Log.wtf(TAG, "We got a GATT error, programming another check -> " + reason);
						
						// We have to check if we have too much GATT failures in a row
						// because maybe the beacon isn't connectable any more indefinitely...
						nbPasswordFailuresInRow++;
						// The alarm sounds on the maxPasswordFailures-th consecutive failure. The
						// count resets on success or when the anti-cloning preference changes.
						if (nbPasswordFailuresInRow >= maxPasswordFailures) {
							Log.e(TAG, "Sounding the alarm because of too many GATT failures");
							soundTheAlarm();
							return;
						}
					}
				});
	    		
	    		// If an exchange is already running, this helper is never connected, yet the check
	    		// time has advanced, so the check waits a full interval.
	    		if (!connectionBound) {
	    			connectionBound = true;
	    			Log.d(TAG, "PASSWORD CHECK STARTED");
	    			if (Build.VERSION.SDK_INT < 23) { BLEScanner.getInstance(context).stopScan(); }
	    			kbH.connectGattServer();
	    		}
	    	}
	    	
	    	/* Then we check if it is a good time to change password */
			if (antiCloningProtectionEnabled && currentTimeMilli >= timeNextPassChange && !connectionBound) {
				// To avoid issues when rebooting the phone during password change, we log now that a new password will be set
				AppConfigManager.getInstance(mContext).setNextPasswordChangeTimeMilli(currentTimeMilli + passwordChangeFrequency);
				
				// The check above sets connectionBound before this test, so a check and a change
				// never start on the same sighting.
				BluetoothDevice beaconDevice = mBluetoothAdapter.getRemoteDevice(ourBeaconsMacAddress);
	    		final KBeaconHelper kbH = new KBeaconHelper(beaconDevice, mContext);
	    		kbH.setDataToFetch(KBeaconHelper.FETCH_NEW_PASSWORD);
	    		kbH.setOnBeaconGattOperationCallback(new OnBeaconGattOperationCallback() {
					@Override
					public void onOperationSuccess(ArrayMap<String, String> successValues) {
						BLEScanner.getInstance(mContext).resetTimeoutTimer();
						connectionBound = false;
						
						// Finish the update of the next password change time in the Preferences
						timeNextPassChange = System.currentTimeMillis() + passwordChangeFrequency;
						AppConfigManager.getInstance(mContext).setNextPasswordChangeTimeMilli(timeNextPassChange);
						
						Log.d(TAG, "NEW PASSWORD RECEIVED");
						
						AppConfigManager.getInstance(getApplicationContext()).setBeaconLockPassword(successValues.get(KBeaconHelper.FETCHED_DATA_NEW_PASSWORD));
					}
					
					@Override
					public void onOperationFailure(String reason) {
						Log.d(TAG, reason);
						BLEScanner.getInstance(mContext).resetTimeoutTimer();
						connectionBound = false;
						
						// We also have to update the time because if it doesn't change the same issue will occur again and again...
						timeNextPassChange = System.currentTimeMillis() + passwordChangeFrequency;
						AppConfigManager.getInstance(mContext).setNextPasswordChangeTimeMilli(timeNextPassChange);
					}
				});
	    		
	    		if (!connectionBound) {
	    			connectionBound = true;
	    			Log.d(TAG, "PASSWORD CHANGE STARTED");
	    			kbH.connectGattServer();
	    		}
			}
		}
	};
	
	/** BATTERY WOES */
	private BroadcastReceiver beaconBatteryDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
	    	// -1 means the extra is absent. The scanner only sends values from 0 to 65535.
	    	int rawVoltage = intent.getIntExtra(BATTERY_DATA_RECEIVED_EVENT_NAME, -1);
	    	if (-1 != rawVoltage) {
	    		// Store the percentage in our configuration settings
	    		AppConfigManager.getInstance(mContext).setBeaconBatteryLevel(KBeaconHelper.computeBatteryPercentage(rawVoltage));
	    	}
		}
	};
	
	/** PREFERENCE CHANGE WOES */
	private SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Either direction of the toggle locks the phone.
			if (key.equals(SettingsActivity.PREFERENCE_ENABLE_GLOBAL_PROTECTION)) {
				globalProtectionStatusChanged = true;
				
				lockPhone();
			}
			
			if (key.equals(SettingsActivity.PREFERENCE_ENABLE_ANTI_CLONING_PROTECTION)) {
				nbPasswordFailuresInRow = 0;
			}
			
			if (key.equals(SettingsActivity.PREFERENCE_ALARM_SENSITIVITY)) {
				// Keeps the application's copy in step for the retry timing. The scanner then
				// re-reads the same preference itself.
				beaconTimeoutDelay = Integer.valueOf(sharedPreferences.getString(SettingsActivity.PREFERENCE_ALARM_SENSITIVITY, "6000"));
				mBLEScanner.updateScanSensitivity();
			}
		}
	};
}
