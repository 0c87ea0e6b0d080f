package com.melrivo.hwa.hwa_beacon.base;

import java.util.List;

/**
 * Interface (callback) for receiving messages
 * when ranging Beacons.
 */

public interface RangeNotifier {
    /**
     * Called for each region every report interval, even with an empty list.
     */
    void didRangeBeaconsInRegion(List<BeaconData> beacons, RegionFilter region);
}
