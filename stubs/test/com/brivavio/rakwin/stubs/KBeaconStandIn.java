package com.brivavio.rakwin.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the KBeacon keyring, a device, in the host's Bluetooth (Robolectric's shadows).
 * It holds its own 16-byte password and lock state behind its custom GATT service: a write to
 * the unlock characteristic unlocks it (lock state 0) only when the bytes match its password; a
 * write to the lock characteristic while it is unlocked sets that password and locks it (lock
 * state 1); the Eddystone data characteristic reads as its namespace and its 6-byte instance id
 * (bytes 10 to 15). To scans it advertises Eddystone (0xFEAA) UID and TLM frames, the TLM with
 * its battery millivolts.
 */
public class KBeaconStandIn {
    private static final UUID SERVICE = UUID.fromString("EE0C2080-8786-40BA-AB96-99B91AC981D8");
    private static final UUID LOCK_STATE = UUID.fromString("EE0C2081-8786-40BA-AB96-99B91AC981D8");
    private static final UUID LOCK = UUID.fromString("EE0C2082-8786-40BA-AB96-99B91AC981D8");
    private static final UUID UNLOCK = UUID.fromString("EE0C2083-8786-40BA-AB96-99B91AC981D8");
    private static final UUID EDDYSTONE_DATA = UUID.fromString("EE0C208B-8786-40BA-AB96-99B91AC981D8");
    private static final byte[] NAMESPACE = {0x52, 0x41, 0x4b, 0x57, 0x49, 0x4e, 0x2d, 0x4b, 0x45, 0x59};

    public final String address;
    private final byte[] instanceId;
    private byte[] password;
    private int lockState = 1;
    public int batteryMillivolts;
    /** False: the beacon is out of reach and never answers a connection. */
    public boolean answering = true;
    /** The GATT status the beacon answers writes and reads with. */
    public int writeStatus = BluetoothGatt.GATT_SUCCESS;
    public int readStatus = BluetoothGatt.GATT_SUCCESS;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);

    public KBeaconStandIn(String address, String password, byte[] instanceId, int batteryMillivolts) {
        this.address = address;
        this.password = password.getBytes(StandardCharsets.US_ASCII);
        this.instanceId = instanceId;
        this.batteryMillivolts = batteryMillivolts;
        for (UUID uuid : new UUID[]{LOCK_STATE, EDDYSTONE_DATA}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        }
        for (UUID uuid : new UUID[]{LOCK, UNLOCK}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        // Readable values are kept up to date: the host's GATT answers a read with the value held.
        service.getCharacteristic(LOCK_STATE).setValue(new byte[]{(byte) lockState});
        byte[] data = Arrays.copyOf(NAMESPACE, 16);
        System.arraycopy(instanceId, 0, data, 10, 6);
        service.getCharacteristic(EDDYSTONE_DATA).setValue(data);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public String getPassword() {
        return new String(password, StandardCharsets.US_ASCII);
    }

    public int getLockState() {
        return lockState;
    }

    /** Sends one UID frame and one TLM frame to each scan of this host whose filters match. */
    public void advertise() {
        byte[] uid = new byte[20];
        System.arraycopy(NAMESPACE, 0, uid, 2, 10);
        System.arraycopy(instanceId, 0, uid, 12, 6);
        advertise(uid, new byte[]{0x20, 0, (byte) (batteryMillivolts >> 8), (byte) batteryMillivolts, 20, 0, 0, 0, 0, 1, 0, 0, 0, 1});
    }

    /** Sends these Eddystone frames as they are, as a faulty beacon would; null sends no service data. */
    public void advertise(byte[]... frames) {
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (byte[] frame : frames) {
            ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                    ScanRecord.parseFromBytes(advertisement(frame)), -60, SystemClock.elapsedRealtimeNanos());
            for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                boolean matches = scan.scanFilters().isEmpty();
                for (ScanFilter filter : scan.scanFilters()) matches |= filter.matches(result);
                if (matches) scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Flags, the Eddystone service UUID and the frame as Eddystone service data. */
    private static byte[] advertisement(byte[] frame) {
        if (frame == null) return new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xAA, (byte) 0xFE};
        byte[] head = {2, 0x01, 0x06, 3, 0x03, (byte) 0xAA, (byte) 0xFE, (byte) (frame.length + 3), 0x16, (byte) 0xAA, (byte) 0xFE};
        byte[] bytes = Arrays.copyOf(head, head.length + frame.length);
        System.arraycopy(frame, 0, bytes, head.length, frame.length);
        return bytes;
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.setGattCallback(new Link(shadowGatt.getGattCallback()));
        if (answering) shadowGatt.notifyConnection(address);
    }

    /**
     * The air between the phone's GATT client and the beacon: writes reach the beacon, reads get
     * its state, and each answer reaches the phone later, on the main looper.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;
        private final Handler air = new Handler(Looper.getMainLooper());

        Link(BluetoothGattCallback phone) {
            this.phone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            air.post(() -> phone.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            air.post(() -> phone.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (writeStatus == BluetoothGatt.GATT_SUCCESS) {
                byte[] value = characteristic.getValue();
                if (UNLOCK.equals(characteristic.getUuid())) {
                    lockState = Arrays.equals(value, password) ? 0 : 1;
                } else if (LOCK.equals(characteristic.getUuid()) && lockState == 0) {
                    password = value.clone();
                    lockState = 1;
                }
                service.getCharacteristic(LOCK_STATE).setValue(new byte[]{(byte) lockState});
            }
            final int answer = writeStatus;
            air.post(() -> phone.onCharacteristicWrite(gatt, characteristic, answer));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final int answer = readStatus;
            air.post(() -> phone.onCharacteristicRead(gatt, characteristic, answer));
        }
    }
}
