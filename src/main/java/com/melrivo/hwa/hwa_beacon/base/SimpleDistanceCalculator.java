package com.melrivo.hwa.hwa_beacon.base;

/**
 * A simple RSSI based distance value calculator.
 */

public class SimpleDistanceCalculator implements DistanceCalculator {
    @Override
    public double calculateDistance(int txPower, double rssi) {
        // An RSSI of 0 means no reading, so distance is unknown.
        if (rssi == 0) {
            return -1.0; // if we cannot determine distance, return -1.
        }

        // Example: rssi -50, txPower -59 gives ratio 0.847 and about 0.19; equal values give
        // 1.011.
        double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        }
        else {
            return (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
        }
    }
}
