/*
 * Process-wide holder of the foreground service's status, which starts as SERVICE_STOPPED.
 * BeaconForegroundService sets it to started only when Bluetooth is enabled and sets it to stopped
 * on stop. The service and the unlock receiver read it to decide whether to start the service.
 */
package com.brivavio.rakwin.services;

public class BeaconForegroundServiceMonitor {
    public static final int SERVICE_STOPPED = 0;
    public static final int SERVICE_STARTED = 1;

    private int mServiceStatus;
    private static BeaconForegroundServiceMonitor mBeaconForegroundServiceMonitor;

    private BeaconForegroundServiceMonitor() {
        mServiceStatus = SERVICE_STOPPED;
    }

    /**
     * The method-level lock makes the first call create the single instance, and later calls
     * return that same instance.
     */
    public static synchronized BeaconForegroundServiceMonitor getInstance() {

        if (mBeaconForegroundServiceMonitor == null) {
            synchronized (BeaconForegroundServiceMonitor.class) {
                if (mBeaconForegroundServiceMonitor == null) {
                    mBeaconForegroundServiceMonitor = new BeaconForegroundServiceMonitor();
                }
            }
        }
        return mBeaconForegroundServiceMonitor;
    }

    public int getServiceStatus() {
        return mServiceStatus;
    }

    public void setServiceStatus(int serviceStatus) {
        this.mServiceStatus = serviceStatus;
    }
}
