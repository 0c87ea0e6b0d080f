/*
 * Static helpers that convert beacon lists and region filters to and from the plain maps sent over
 * the Flutter channels, read integer arguments with a default, and name Bluetooth adapter states.
 */
package com.melrivo.hwa.hwa_beacon;

import android.bluetooth.BluetoothAdapter;

import com.melrivo.hwa.hwa_beacon.base.BeaconData;
import com.melrivo.hwa.hwa_beacon.base.RegionFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class HwaUtil {

  static List<Map<String, Object>> beaconsToArray(List<BeaconData> beacons) {
    // A null list yields an empty list, so Dart always receives a list; otherwise each beacon is
    // converted with toMap, in list order.
    if (beacons == null) {
      return new ArrayList<>();
    } else {
      List<Map<String, Object>> result = new ArrayList<>();
      for (BeaconData b : beacons) {
        result.add(b.toMap());
      }
      return result;
    }
  }

  static Map<String, Object> regionFilterToMap(RegionFilter region) {
    Map<String, Object> map = new HashMap<>();

    map.put("identifier", region.getUniqueId());
    map.put("proximityUUID", region.getUuid().toString());

    List<BeaconData> beacons = region.getFilteredBeacons();
    // Only the first filtered beacon contributes major, minor, txPower and rssi. With no filtered
    // beacons, the map holds only identifier and proximityUUID.
    if (beacons.size() > 0) {
      BeaconData beacon = beacons.get(0);
      map.put("major", beacon.getMajorId());
      map.put("minor", beacon.getMinorId());
      map.put("txPower", beacon.getTxPower());
      map.put("rssi", beacon.getRssi());
    }

    return map;
  }

  static RegionFilter regionFilterFromMap(Map<String, ?> map) {
    Object o = map.get("identifier");
    // A non-string identifier becomes an empty id, and a missing or non-string proximityUUID gives
    // the region a null uuid.
    String id = o instanceof String ? o.toString() : "";

    o = map.get("proximityUUID");
    UUID uuid = o instanceof String ? UUID.fromString((String) o) : null;

    return new RegionFilter(id, uuid);
  }

  public static int getInt(Map<String, Object> map, String property, int defaultValue) {
    Object value = map.get(property);
    // Only a missing key or null value returns the default; any non-Integer value throws
    // ClassCastException.
    return value == null ? defaultValue : (int)value;
  }

  static String parseState(int state) {
    String s;

    // Codes outside the four adapter states map to UNKNOWN.
    switch (state) {
      case BluetoothAdapter.STATE_OFF:
        s = "STATE_OFF";
        break;
      case BluetoothAdapter.STATE_TURNING_ON:
        s = "STATE_TURNING_ON";
        break;
      case BluetoothAdapter.STATE_ON:
        s = "STATE_ON";
        break;
      case BluetoothAdapter.STATE_TURNING_OFF:
        s = "STATE_TURNING_OFF";
        break;
      default:
        s = "UNKNOWN";
        break;
    }
    return s;
  }
}
