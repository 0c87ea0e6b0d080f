/*
 * Describes a region by an id string and a UUID, together with a mutable list of beacons assigned
 * to it. The scanner clears and refills that list on each report; the IBeacon constructor seeds it
 * with one beacon, which the broadcast receiver uses for enter and exit events.
 */
package com.melrivo.hwa.hwa_beacon.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Beacon Region should be described by this class.
 * For simple, we take UUID(iBeacon/AltBeacon) as region.
 */

public class RegionFilter {
    private String uniqueId;
    private UUID uuid;
    /**
     * The getter returns this list itself, so callers see later clears and additions.
     */
    private List<BeaconData> filteredBeacons;

    public RegionFilter(String identifier, UUID uuid) {
        this.uniqueId = identifier;
        this.uuid = uuid;
        this.filteredBeacons = new ArrayList<>();
    }

    /**
     * Copies the parser's current values into a new BeaconData, so later parses by the same parser
     * leave this region unchanged.
     */
    public RegionFilter(String identifier, IBeacon beacon) {
        this.uniqueId = identifier;
        this.uuid = beacon.getUuid();
        this.filteredBeacons = new ArrayList<>();
        BeaconData data = new BeaconData(beacon.getUuid(), beacon.getMajor(), beacon.getMinor(), beacon.getTxPower());
        data.setRssi(beacon.getRssi());
        data.setMacAddress(beacon.getAddress());
        filteredBeacons.add(data);
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public void addBeacon(BeaconData filteredBeacon) {
        this.filteredBeacons.add(filteredBeacon);
    }

    public void clearFilteredBeacons() {
        this.filteredBeacons.clear();
    }

    public List<BeaconData> getFilteredBeacons() {
        return filteredBeacons;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "RegionFilter: uniqueId=%s, uuid=%s", uniqueId, uuid.toString());
    }
}
