/* Stand-in for the Estimote beacon SDK, which no registry serves. Beacons come from a radio, and
 * there is none here: this manager never finds a beacon by itself. The host that plays the radio
 * (a run or a test) hands beacons in with BeaconManager.deliverBeacons(List), or to one manager
 * with deliverBeacons(Region, List). */
package com.estimote.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Ranges beacon regions and reports the beacons seen to its ranging listener. Delivery runs on
 * the thread that calls deliverBeacons.
 */
public class BeaconManager {

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    /**
     * Managers that are connected, oldest first.
     */
    private static final List<BeaconManager> connected = new ArrayList<BeaconManager>();

    private RangingListener rangingListener = null;
    private final List<Region> rangedRegions = new ArrayList<Region>();

    public BeaconManager(Context context) {
    }

    public void setRangingListener(RangingListener listener) {
        this.rangingListener = listener;
    }

    /**
     * The service is ready at once: the callback runs before connect returns.
     */
    public void connect(ServiceReadyCallback callback) {
        synchronized (connected) {
            if (!connected.contains(this)) {
                connected.add(this);
            }
        }
        callback.onServiceReady();
    }

    public void disconnect() {
        synchronized (connected) {
            connected.remove(this);
        }
        synchronized (rangedRegions) {
            rangedRegions.clear();
        }
    }

    /**
     * Records the region; beacons delivered afterwards are reported for it.
     */
    public void startRanging(Region region) throws RemoteException {
        synchronized (rangedRegions) {
            if (!rangedRegions.contains(region)) {
                rangedRegions.add(region);
            }
        }
    }

    /**
     * There is no scan to time: beacons arrive only when delivered.
     */
    public void setForegroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
    }

    public void setBackgroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
    }

    /**
     * For the host: reports beacons to this manager's ranging listener as one ranging cycle of
     * that region, as given (an empty list is a cycle that saw none).
     */
    public void deliverBeacons(Region region, List<Beacon> beacons) {
        if (rangingListener != null) {
            rangingListener.onBeaconsDiscovered(region, new ArrayList<Beacon>(beacons));
        }
    }

    /**
     * For the host: one ranging cycle that saw these beacons. Every connected manager gets, for
     * each region it ranges, the beacons that belong to that region (possibly none, which tells
     * the app that the others are out of reach). With Bluetooth off there is no cycle.
     *
     * @return how many regions were reported to, 0 when nothing is ranging
     */
    public static int deliverBeacons(List<Beacon> beacons) {
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        if (radio == null || !radio.isEnabled()) {
            return 0; // a radio that is off sees no beacon
        }
        List<BeaconManager> managers;
        synchronized (connected) {
            managers = new ArrayList<BeaconManager>(connected);
        }
        int reported = 0;
        for (BeaconManager manager : managers) {
            List<Region> regions;
            synchronized (manager.rangedRegions) {
                regions = new ArrayList<Region>(manager.rangedRegions);
            }
            for (Region region : regions) {
                List<Beacon> seen = new ArrayList<Beacon>();
                for (Beacon beacon : beacons) {
                    if (region.matches(beacon)) {
                        seen.add(beacon);
                    }
                }
                manager.deliverBeacons(region, seen);
                reported++;
            }
        }
        return reported;
    }
}
