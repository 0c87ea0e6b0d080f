/*
 * Holds one beacon sighting (UUID, major, minor, transmit power, signal strength and MAC address)
 * and turns it into a string-keyed map with an estimated distance for a caller to consume. The
 * constructor fixes identity and power. RSSI, address and layout are filled in afterwards through
 * setters, and toMap reads whatever they hold at that moment.
 */
package com.melrivo.hwa.hwa_beacon.base;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BeaconData {
    private UUID uuid = null;
    private int majorId;
    private int minorId;
    private int manufacturerId;
    private int txPower;
    private int rssi;
    private String macAddress;
    private String layout;

    public BeaconData(UUID proximityUUID, int majorId, int minorId, int txPower) {
        this.uuid = proximityUUID;
        this.majorId = majorId;
        this.minorId = minorId;
        this.txPower = txPower;
        // Fixed at 0x004C for every instance, whatever values the constructor receives; only
        // toString and the getter read it.
        manufacturerId = 0x004C;
    }

    /**
     * Estimates distance from the ratio rssi/txPower. With rssi -50 and txPower -59 the ratio is
     * 0.847, and 0.847^10 is about 0.19. Equal values give a ratio of 1.0 and take the else
     * branch: 0.89976 + 0.111 is about 1.01. An RSSI of 0 means no reading and gives -1.0.
     */
    private double calcDistance() {
        if (rssi == 0) {
            return -1.0; // if we cannot determine distance, return -1.
        }

        double ratio = rssi*1.0/txPower;
        double distance;
        if (ratio < 1.0) {
            distance = Math.pow(ratio, 10);
        }
        else {
            distance = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
        }

        return distance;
    }

    public Map<String, Object> toMap(){
        Map<String, Object> data = new HashMap<>();
        // uuid must be non-null before this is called; an RSSI that was never set shows up here as
        // accuracy "-1.00".
        data.put("proximityUUID", uuid.toString().toUpperCase());
        data.put("major", majorId);
        data.put("minor", minorId);
        data.put("rssi", rssi);
        data.put("txPower", txPower);
        data.put("accuracy", String.format(Locale.US, "%.2f", calcDistance()));
        data.put("macAddress", macAddress);
        return data;
    }

    @Override
    public String toString(){
        return String.format(Locale.US, "BeaconData: uuid=%s, major=%d, minor=%d, txPower=%d, mfg=%04X, rssi=%d",
                uuid.toString(), majorId, minorId, txPower, manufacturerId, rssi);
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getMajorId() {
        return majorId;
    }

    public int getMinorId() {
        return minorId;
    }

    public int getTxPower() {
        return txPower;
    }

    public int getRssi() {
        return rssi;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }
}
