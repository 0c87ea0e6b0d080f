package com.melrivo.hwa.hwa_beacon.base;

/**
 * Interface (callback) for receiving messages
 * when messages to monitor for specific Beacons.
 */

public interface MonitorNotifier {
    /**
     * State values passed to didDetermineStateForRegion.
     */
    int OUTSIDE = 0;
    int INSIDE = 1;

    void didEnterRegion(RegionFilter region);

    void didExitRegion(RegionFilter region);

    void didDetermineStateForRegion(int state, RegionFilter region);
}
