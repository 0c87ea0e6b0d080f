/*
 * Contract for computing a distance from transmit power and a signal reading.
 */
package com.melrivo.hwa.hwa_beacon.base;

public interface DistanceCalculator {
    double calculateDistance(int txPower, double rssi);
}
