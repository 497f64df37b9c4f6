package com.brivavio.rakwin.beacons;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.ArrayMap;
import android.util.Log;

import com.brivavio.rakwin.config.AppConfigManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/*
Le principe :
    KBeaconHelper := Est une classe permettant d'intéragir avec un kbeacon (réinitialisation du mot de passe,
    récupération d'une donnée eddystone ect...)
    Retourne les informations Success/Error via un callback
*/
public class KBeaconHelper {
    // Lorsque mot de passe réinitialisé, possibilité d'en garder un choisi ou de partir sur un autre arbitraire
    public static final String FETCHED_DATA_NEW_PASSWORD = "password";
    // Possibilité de récupérer l'instanceID eddystone
    public static final String FETCHED_DATA_INSTANCE_ID = "instanceid";

    /**
     * GATT callback called if service resolution failed
     */
    public static final String ERROR_SERVICES_DISCOVERY_FAILED = "error_services_discovery_failed";

    /**
     * GATT callback called if connection failed
     */
    public static final String ERROR_CONNECT_FAILED = "error_connect_failed";

    /**
     * GATT callback called if the lock state characteristic returned no value
     */
    public static final String ERROR_LOCK_STATE_READ_FAILED = "error_lock_state_read_failed";

    /**
     * GATT callback called when the lock state read after unlocking shows the beacon is still locked
     */
    public static final String ERROR_UNLOCK_FAILED = "error_unlock_failed";

    /**
     * GATT callback called after writing password failed
     */
    public static final String ERROR_PASSWORD_CHANGE_FAILED = "error_password_change_failed";

    /**
     * GATT callback called on generic failed writing attempt
     */
    public static final String ERROR_CHARACTERISTIC_WRITE_FAILED = "error_characteristics_write_failed";

    /**
     * GATT callback called on generic failed read attempt
     */
    public static final String ERROR_CHARACTERISTIC_READ_FAILED = "error_characteristics_read_failed";

    /**
     * GATT callback called when the lock characteristic used to set the password is not available
     */
    public static final String ERROR_SET_PASSWORD_SERVICE_UNAVAILABLE = "error_set_password_service_unavailable";

    /**
     * GATT callback called when Service is not null but returned uuid is different from expected uuid
     */
    public static final String ERROR_UNEXPECTED_SERVICE_UUID = "error_unexpected_service_uuid";


    /**
     * GATT callback called Service is not available to retrieve current eddystone data infos
     */
    public static final String ERROR_GET_EDDYSTONE_DATA_SERVICE_UNAVAILABLE = "error_get_eddystone_data_service_unavailable";
    /**
     * GATT callback called on characteristic eddystone data failed read
     */
    public static final String ERROR_EDDYSTONE_DATA_READ_FAILED = "error_eddystone_data_read_failed";

    /**
     * Called when the GATT operation did not complete before the timeout
     */
    public static final String ERROR_TIMEOUT = "error_timeout";

    // Liste d'UUID
    /**
     * Service GATT custom
     */
    public static final UUID SRV_BEACON_CUSTOM_UUID = UUID.fromString("EE0C2080-8786-40BA-AB96-99B91AC981D8");
    /**
     * Characteristic < SRV_BEACON_CUSTOM_UUID > Lock state
     */
    public static final UUID CHR_BEACON_CFG_LOCK_STATE_UUID = UUID.fromString("EE0C2081-8786-40BA-AB96-99B91AC981D8");
    /**
     * Characteristic < SRV_BEACON_CUSTOM_UUID > Lock beacon
     */
    public static final UUID CHR_BEACON_CFG_LOCK_UUID = UUID.fromString("EE0C2082-8786-40BA-AB96-99B91AC981D8");
    /**
     * Characteristic < SRV_BEACON_CUSTOM_UUID > Unlock beacon (determine if password okey and unlock)
     */
    public static final UUID CHR_BEACON_CFG_UNLOCK_UUID = UUID.fromString("EE0C2083-8786-40BA-AB96-99B91AC981D8");

    /**
     * Toggle password reset
     */
    public static final int FETCH_NEW_PASSWORD = 1;

    /**
     * Toggle eddystone data retrieving
     */
    public static final int FETCH_INSTANCE_ID = 2;
    /**
     * Characteristic < SRV_BEACON_CUSTOM_UUID > Eddystone data info (instanceID, tlm)
     */
    public static final UUID CHR_BEACON_CFG_EDDYSTONE_DATA_UUID = UUID.fromString("EE0C208B-8786-40BA-AB96-99B91AC981D8");
    /**
     * Toggle reset beacon to default password
     */
    public static final int RESET_DEFAULT_PASSWORD = 3;
    /**
     * Beacon passwords are always sent as exactly this many bytes; the padding array in
     * formatPasswordForSending has 16 entries and must stay the same size.
     */
    private final int BEACON_PASSWORD_LENGTH = 16;
    private BluetoothGatt mBleGatt = null;
    private Context mContext;
    /**
     * Makes onServicesDiscovered start the unlock sequence once per connection;
     * disconnectGattServer resets it.
     */
    private Boolean mCurrentlyHandled = false;
    private BluetoothDevice mDevice;
    private OnBeaconGattOperationCallback mOperationCallback = null;
    private List<Integer> mDataToFetch = new ArrayList<>();
    private ArrayMap<String, String> mFetchedData = new ArrayMap<>();
    /**
     * Holds one of the two password characteristic UUIDs; the lock-state read handler uses it to
     * tell an unlock check from a password-change check.
     */
    private UUID mLastGattWriteCharacteristicUsed;
    private CountDownTimer timeoutTimer;
    /**
     * Sequence: connect, discover services, write the stored password to the unlock
     * characteristic, read lock state (0 expected), optionally write a new password to the lock
     * characteristic, read lock state (1 expected), then optionally read the Eddystone data.
     */
    public BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // Callbacks for any other device are ignored.
            if (!gatt.getDevice().getAddress().equals(mDevice.getAddress())) {
                return;
            }

            // Later reads and writes go through mBleGatt, so it follows the instance delivering
            // the callback.
            if (mBleGatt != gatt) {
                mBleGatt = gatt;
            }

            // A non-success status ends the operation whatever the new state is.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.wtf("BLEScanner", "GATT CONNECT ERROR : " + status);

                disconnectGattServer();
                onBeaconGattOperationFailure(ERROR_CONNECT_FAILED);
                return;
            }

            // Characteristics can only be fetched after discovery, so the unlock step starts in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mBleGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // No callback fires here; an unfinished operation is later reported as
                // ERROR_TIMEOUT by the timer.
                disconnectGattServer();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (!gatt.getDevice().getAddress().equals(mDevice.getAddress())) {
                return;
            }

            // Repeated discovery results are dropped until a disconnect clears the flag.
            if (mCurrentlyHandled) {
                return;
            }

            mCurrentlyHandled = true;

            if (mBleGatt != gatt) {
                mBleGatt = gatt;
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                disconnectGattServer();
                onBeaconGattOperationFailure(ERROR_SERVICES_DISCOVERY_FAILED);
                return;
            }

            // First step: unlock with the stored password; the result is checked by the lock-state
            // read started in onCharacteristicWrite.
            BluetoothGattCharacteristic chrLock = fetchCharacteristic(SRV_BEACON_CUSTOM_UUID, CHR_BEACON_CFG_UNLOCK_UUID);
            if (null == chrLock) {
                //TODO Handle null service
                return;
            }

            // Default write type requests a response, so onCharacteristicWrite only fires once the
            // beacon has answered.
            chrLock.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            byte[] passwordBytes = formatPasswordForSending(AppConfigManager.getInstance(mContext).getBeaconLockPasswordFromSharedSettings());
            chrLock.setValue(passwordBytes);
            // Set before the write so the next lock-state read is treated as the unlock check.
            mLastGattWriteCharacteristicUsed = CHR_BEACON_CFG_UNLOCK_UUID;
            mBleGatt.writeCharacteristic(chrLock);

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            // Any failed read aborts the whole operation, whichever characteristic it was.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                disconnectGattServer();
                onBeaconGattOperationFailure(ERROR_CHARACTERISTIC_READ_FAILED);
                return;
            }

            UUID uuid = characteristic.getUuid();

            if (uuid.equals(CHR_BEACON_CFG_LOCK_STATE_UUID)) {
                byte[] chrValue = characteristic.getValue();
                if (null == chrValue) {
                    disconnectGattServer();
                    onBeaconGattOperationFailure(ERROR_LOCK_STATE_READ_FAILED);
                    return;
                }
                //write unlock service
                if (CHR_BEACON_CFG_UNLOCK_UUID == mLastGattWriteCharacteristicUsed) {
                    // After an unlock, lock state 0 means unlocked; any other value means the
                    // password was refused.
                    byte result = chrValue[0];
                    if (result != 0) {
                        disconnectGattServer();
                        onBeaconGattOperationFailure(ERROR_UNLOCK_FAILED);
                        return;
                    }

                    /*
                     * - On reinitialise le mdp si l'utilisateur le souhaite
                     */
                    BluetoothGattCharacteristic chrLock = fetchCharacteristic(SRV_BEACON_CUSTOM_UUID, CHR_BEACON_CFG_LOCK_UUID);
                    if (null == chrLock) {
                        disconnectGattServer();
                        onBeaconGattOperationFailure(ERROR_SET_PASSWORD_SERVICE_UNAVAILABLE);
                        return;
                    }
                    // Without FETCH_NEW_PASSWORD the operation ends right after unlocking, so
                    // FETCH_INSTANCE_ID is only reached through a password change.
                    if (!mDataToFetch.contains(FETCH_NEW_PASSWORD)) {
                        disconnectGattServer();
                        onBeaconGattOperationSuccess();
                        return;
                    }

                    String newPassword;
                    // Si l'utilisateur souhaite récupérer le mot de passe original
                    if (mDataToFetch.contains(RESET_DEFAULT_PASSWORD)) {
                        newPassword = AppConfigManager.getInstance(mContext).getBeaconDefaultLockPassword();
                    } else { // dans le cas contraire on régenère un mot de passe aléatoire
                        newPassword = generateRandomBeaconPassword();
                    }

                    // Set before the write so the following lock-state read is checked as the
                    // password-change result.
                    mLastGattWriteCharacteristicUsed = CHR_BEACON_CFG_LOCK_UUID;
                    chrLock.setValue(formatPasswordForSending(newPassword));
                    mBleGatt.writeCharacteristic(chrLock);
                    // Stored before the beacon confirms; the caller only receives it through the
                    // success callback.
                    mFetchedData.put(FETCHED_DATA_NEW_PASSWORD, newPassword);
                }
                // write lock service
                else if (CHR_BEACON_CFG_LOCK_UUID == mLastGattWriteCharacteristicUsed) {
                    // Mot de passe mis à jour : on termine sauf si l'instanceID est demandé
                    byte result = chrValue[0];
                    // After a password change the expected lock state is 1, the opposite of the
                    // unlock check.
                    if (1 != result) {
                        disconnectGattServer();
                        onBeaconGattOperationFailure(ERROR_PASSWORD_CHANGE_FAILED);
                        return;
                    }
                    if (!mDataToFetch.contains(FETCH_INSTANCE_ID)) {
                        // Here success is reported before closing; the other paths close first.
                        onBeaconGattOperationSuccess();
                        disconnectGattServer();
                        return;
                    }

                    BluetoothGattCharacteristic chrEddyStoneData = fetchCharacteristic(SRV_BEACON_CUSTOM_UUID, CHR_BEACON_CFG_EDDYSTONE_DATA_UUID);

                    if (null == chrEddyStoneData) {
                        disconnectGattServer();
                        onBeaconGattOperationFailure(ERROR_GET_EDDYSTONE_DATA_SERVICE_UNAVAILABLE);
                        return;
                    }

                    // The value arrives in onCharacteristicRead and is handled by the Eddystone
                    // branch below.
                    mBleGatt.readCharacteristic(chrEddyStoneData);
                }
            }

            //Lecture du InstanceID
            if (uuid.equals(CHR_BEACON_CFG_EDDYSTONE_DATA_UUID)) {
                byte[] eddystoneData = characteristic.getValue();
                if (null == eddystoneData) {
                    disconnectGattServer();
                    onBeaconGattOperationFailure(ERROR_EDDYSTONE_DATA_READ_FAILED);
                    return;
                }
                mFetchedData.put(FETCHED_DATA_INSTANCE_ID, extractInstanceIDFromEddystoneData(eddystoneData));
                disconnectGattServer();
                onBeaconGattOperationSuccess();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                disconnectGattServer();
                onBeaconGattOperationFailure(ERROR_CHARACTERISTIC_WRITE_FAILED);
                return;
            }

            BluetoothGattService srv = characteristic.getService();

            // Only the custom beacon service is expected to be written.
            if (!srv.getUuid().equals(SRV_BEACON_CUSTOM_UUID)) {
                disconnectGattServer();
                onBeaconGattOperationFailure(ERROR_UNEXPECTED_SERVICE_UUID);
                return;
            }

            UUID charUUID = characteristic.getUuid();

            // After an unlock or lock write, read the lock state to check the result
            if (charUUID.equals(CHR_BEACON_CFG_UNLOCK_UUID) || charUUID.equals(CHR_BEACON_CFG_LOCK_UUID)) {
                BluetoothGattCharacteristic chr_lockState = fetchCharacteristic(SRV_BEACON_CUSTOM_UUID, CHR_BEACON_CFG_LOCK_STATE_UUID);
                // If the lock-state characteristic is absent, nothing further happens until the
                // timer reports ERROR_TIMEOUT.
                if (null == chr_lockState) return;

                mBleGatt.readCharacteristic(chr_lockState);
            }
        }
    };

    public KBeaconHelper(BluetoothDevice device, Context context) {
        mDevice = device;
        mContext = context;
    }

    /**
     * @param batteryVoltage Current beacon batteryVoltage
     */
    public static int computeBatteryPercentage(int batteryVoltage) {
        // Au-dessus de ce voltage la pile est considérée pleine
        int batterySupply = 2900;
        // Voltage correspondant à 20%
        int acceptableVoltage = 2650;
        // Voltage correspondant à 0%
        int emptyVoltage = 2500;

        if (batteryVoltage > batterySupply) {
            return 100;
        }
        if (batteryVoltage > acceptableVoltage) {
            // Linear 20..100% between 2650 and 2900 mV, e.g. 2775 mV gives 125/250*80+20 = 60.
            return (Math.round((batteryVoltage - acceptableVoltage) / (float) (batterySupply - acceptableVoltage) * 80 + 20));
        }
        if (batteryVoltage > emptyVoltage) {
            // Linear 0..20% between 2500 and 2650 mV, e.g. 2575 mV gives 75/150*20 = 10; 2650 mV
            // gives 20, meeting the upper range.
            return (Math.round((batteryVoltage - emptyVoltage) / (float) (acceptableVoltage - emptyVoltage) * 20));
        }
        return 0;
    }

    /**
     * getReadableError permet de traduire les clefs ERROR_*
     *
     * @param stringToTranslate
     * @return (titre,corps erreur / non traduit)
     */
    public String getReadableError(String stringToTranslate) {
        Resources res = mContext.getResources();
        // Looks up a string resource named exactly like the ERROR_* value; 0 means there is none,
        // so the raw key is returned.
        int stringId = res.getIdentifier(stringToTranslate, "string", mContext.getPackageName());
        if (stringId != 0)
            return res.getString(stringId);
        else return stringToTranslate;
    }

    public void setOnBeaconGattOperationCallback(OnBeaconGattOperationCallback callback) {
        mOperationCallback = callback;
    }

    /**
     * Rajoute d'autres données à récupérer après le changement de mot de passe
     *
     * @param dataToFetch
     */
    public void setDataToFetch(Integer... dataToFetch) {
        // Appends to earlier calls and is never cleared; duplicates do no harm because only
        // contains() is used.
        for (Integer data : dataToFetch)
            mDataToFetch.add(data);
    }

    /**
     * To use immediately after Scan outputing a suitable device for the app
     */
    public void connectGattServer() {
        int timeoutTime;
        try {
            // Timeout in milliseconds from configuration; if it is missing or not an integer, no
            // connection is attempted and the caller is told the connection failed.
            timeoutTime = Integer.valueOf(AppConfigManager.getInstance(mContext).getConfigProperty("rakwin_beacon_gatt_timeout_time", mContext));
        } catch (Exception e) {
            if (null != mOperationCallback) {
                mOperationCallback.onOperationFailure(ERROR_CONNECT_FAILED);
                mOperationCallback = null;
            }
            return;
        }
        //On déclare un timeout pour la connexion GATT
        timeoutTimer = new CountDownTimer(timeoutTime, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                disconnectGattServer();
                onBeaconGattOperationFailure(ERROR_TIMEOUT);
            }
        };
        timeoutTimer.start();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23, TRANSPORT_LE forces a Bluetooth LE link for dual-mode devices;
            // autoConnect true waits for the device instead of failing at once.
            mBleGatt = mDevice.connectGatt(mContext, true, mBluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBleGatt = mDevice.connectGatt(mContext, true, mBluetoothGattCallback);
        }
    }

    /**
     * Generic callback management in case of success (updating interface)
     */
    private void onBeaconGattOperationSuccess() {
        // Stops the timer so a finished operation is not also reported as a timeout.
        timeoutTimer.cancel();
        if (null != mOperationCallback) {
            mOperationCallback.onOperationSuccess(mFetchedData);
            // Cleared so each operation reports at most one result; later success or failure calls
            // do nothing.
            mOperationCallback = null;
        }
    }

    /**
     * Generic failure handling and callback management
     *
     * @param error
     */
    private void onBeaconGattOperationFailure(String error) {
        timeoutTimer.cancel();
        if (null != mOperationCallback) {
            mOperationCallback.onOperationFailure(error);
            mOperationCallback = null;
        }
    }

    /**
     * Gatt Server Disconnection
     */
    private void disconnectGattServer() {
        // Reset so the next connection's discovery starts the sequence again.
        mCurrentlyHandled = false;
        if (null != mBleGatt) {
            mBleGatt.close();
        }
    }

    /**
     * Tronque la chaine à BEACON_PASSWORD_LENGTH caractères et la complète à gauche avec des '0'
     *
     * @param beaconPassword
     * @return
     */
    private byte[] formatPasswordForSending(String beaconPassword) {
        // Maximum char allowed to send
        beaconPassword = beaconPassword.substring(0, Math.min(beaconPassword.length(), BEACON_PASSWORD_LENGTH));
        // Example: "abc" becomes thirteen '0' bytes followed by 'a', 'b', 'c'; longer passwords
        // keep their first 16 characters.
        int passwordLength = beaconPassword.length();

        // Using ASCII value, using a (0) with padding
        byte[] passwordBytes = new byte[]{0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
                0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30};

        // Add bytes
        char[] passwordChars = beaconPassword.toCharArray();
        // i starts at 16 minus the length, so the password is right-aligned after the '0' padding.
        for (int j = 0, i = (BEACON_PASSWORD_LENGTH - passwordLength); j < passwordLength; ++j, ++i)
            passwordBytes[i] = (byte) passwordChars[j];

        return passwordBytes;
    }

    /**
     * @return Random password of BEACON_PASSWORD_LENGTH length (16 character kbeacon)
     */
    private String generateRandomBeaconPassword() {
        // 62 symbols over 16 characters give about 95 bits of randomness.
        String passwordSet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

        SecureRandom rnd = new SecureRandom();

        StringBuilder sb = new StringBuilder(BEACON_PASSWORD_LENGTH);
        for (int j = 0; j < BEACON_PASSWORD_LENGTH; j++)
            sb.append(passwordSet.charAt(rnd.nextInt(passwordSet.length())));

        return sb.toString();
    }

    /**
     * @param eddystoneData Data retournée par le beacon
     *                      Retour des 6 octets de l'InstanceID (octets 10 à 15) comme hex String
     */
    private String extractInstanceIDFromEddystoneData(byte[] eddystoneData) {
        final char[] HexArray = "0123456789ABCDEF".toCharArray();
        int start = 10;
        // Bytes 10 to 15.
        int length = 6;
        // If the data is shorter than 16 bytes, copyOfRange fills the missing bytes with zeros; if
        // shorter than 10, it throws.
        byte[] instanceIDBytes = Arrays.copyOfRange(eddystoneData, start, start + length);

        char[] hexChars = new char[instanceIDBytes.length * 2];
        for (int j = 0; j < instanceIDBytes.length; j++) {
            // Masking turns negative bytes into 0..255 before splitting into two hex digits.
            int v = instanceIDBytes[j] & 0xFF;
            hexChars[j * 2] = HexArray[(v & 0xF0) >> 4];
            hexChars[j * 2 + 1] = HexArray[v & 0x0F];
        }

        // Six bytes give "0x" plus 12 uppercase hex digits.
        return "0x" + new String(hexChars);
    }

    /**
     * Raccourci permettant d'obtenir une caracteristique directement avec un GATT service et un UUID
     *
     * @param serviceUUID service a selectionner
     * @param charUUID    characteristic à retourner (dans serviceUUID)
     * @return
     */
    private BluetoothGattCharacteristic fetchCharacteristic(UUID serviceUUID, UUID charUUID) {
        // mBleGatt must already be set; this is only called from GATT callbacks.
        BluetoothGattService srv = mBleGatt.getService(serviceUUID);
        if (null == srv)
            return null;
        return srv.getCharacteristic(charUUID);
    }
}
