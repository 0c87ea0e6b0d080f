/*
 * Models one iBeacon-format advertisement and converts in both directions. Static builders produce
 * the 23-byte manufacturer payload for advertising and for a scan filter, and parseRecord walks a
 * received scan record to fill the fields, after which toBeaconData copies them into a BeaconData.
 * Hex helpers serve logging and the filter mask. Parceling carries no field data: the parcel
 * constructor reads nothing and writeToParcel writes nothing.
 */
package com.melrivo.hwa.hwa_beacon.base;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.UUID;

public class IBeacon implements Parcelable {
    private static final String TAG = "Hwa.IBeacon";

    private int advFlag;
    private int company;
    private int ibeaconType;
    private int ibeaconLen;
    private UUID uuid;
    private int major;
    private int minor;
    private int txPower;
    private String address;
    private int rssi;

    public IBeacon() {
    }

    /**
     * The layout is type byte 2, length 21, then 16 UUID bytes, 2 major, 2 minor and 1 power byte,
     * 23 in all; the casts cut major and minor to 16 bits and power to 8.
     */
    public static AdvertiseData generateAdvertiseData(UUID uuid, int major, int minor, int txPower) {
        ByteBuffer buf = ByteBuffer.allocate(23);
        buf.order(ByteOrder.BIG_ENDIAN);

        buf.put((byte)2);
        buf.put((byte)21);
        buf.putLong(uuid.getMostSignificantBits());
        buf.putLong(uuid.getLeastSignificantBits());
        buf.putShort((short)major);
        buf.putShort((short)minor);
        buf.put((byte)txPower);

        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        builder.addManufacturerData(0x004C, buf.array());
        builder.setIncludeDeviceName(false);
        builder.setIncludeTxPowerLevel(false);
        return builder.build();
    }

    /**
     * Uses the same 23-byte layout with major, minor and power zeroed; the mask goes to
     * setManufacturerData, so the scanner compares received bytes only where the mask bits are
     * set.
     */
    public static ScanFilter generateScanFilter(UUID uuid) {
        ScanFilter.Builder builder = new ScanFilter.Builder();

        ByteBuffer buf = ByteBuffer.allocate(23);
        buf.order(ByteOrder.BIG_ENDIAN);

        buf.put((byte)2);
        buf.put((byte)21);

        buf.putLong(uuid.getMostSignificantBits());
        buf.putLong(uuid.getLeastSignificantBits());

        buf.putShort((short)0);
        buf.putShort((short)0);

        buf.put((byte)0);    // TX Power


        byte[] manuData = buf.array();
        byte[] manuDataMask = hexToBytes("FF00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF0000000000");

        builder.setManufacturerData(0x004C, manuData, manuDataMask);
        return builder.build();
    }

    /**
     * Walks the record as length-type structures. It stops at a zero length, at the first
     * manufacturer block with a foreign company id, or at the first iBeacon block. Returns true
     * only when the last company seen is 0x4C00 and the type is 0x02, and only then copies address
     * and RSSI from the scan result. Fields are overwritten only as they are reached, so a reused
     * instance can keep values from an earlier record.
     */
    public boolean parseRecord(ScanResult result) {
        if (result.getScanRecord() == null) {
            return false;
        }

        byte[] advData = result.getScanRecord().getBytes();
        ByteBuffer buf = ByteBuffer.wrap(advData);
        buf.order(ByteOrder.BIG_ENDIAN);

        // flags
        try {
            while (buf.hasRemaining()) {
                int next = buf.get() & 0xFF;

                // check NULL
                if (next == 0) {
                    break;
                }

                // The length byte counts the type byte too, which is why unknown structures below
                // skip next-1 bytes.
                int adType = buf.get() & 0xFF;
                if (adType == 0x01) {   // flag
                    // Consumes exactly one data byte, matching a flags structure of length 2.
                    advFlag = buf.get() & 0xFF;
                    continue;
                }
                else if (adType == 0xFF) {   // MANUFACT
                    // getShort reads big-endian, so this equals 0x4C00 when the bytes arrive as
                    // 0x4C then 0x00, the byte-swapped form of the 0x004C passed to the builders.
                    company = buf.getShort() & 0xFFFF;
                    if (company != 0x4C00) {
                        break;
                    }

                    ibeaconType = buf.get() & 0xFF;
                    ibeaconLen = buf.get() & 0xFF;  // 0x15

                    if (ibeaconType == 0x02) {
                        long msb = buf.getLong();
                        long lsb = buf.getLong();

                        this.uuid = new UUID(msb, lsb);
                        this.major = buf.getShort() & 0xFFFF;
                        this.minor = buf.getShort() & 0xFFFF;

                        // Sign-extended from the byte, so 0xC5 becomes -59.
                        txPower = buf.get();
                        break;
                    }
                    else {  // just ignore this MANF data
                        for (int i = 0; i < ibeaconLen; i++) {
                            buf.get();
                        }
                    }
                }
                else {
                    // just ignore this ad
                    for (int i = 0; i < next-1; i++) {
                        buf.get();
                    }
                }
            }
        }
        catch (Exception e) {
            // A truncated record throws a BufferUnderflowException. The raw packet is logged, and
            // the checks below still decide the result from whatever was read.
            Log.d(TAG, "BLE adv packet = " + bytesToHex(advData));
            Log.e(TAG, e.toString(), e);
        }

        if (this.company != 0x4C00) {
            return false;
        }

        if (this.ibeaconType != 0x02) { // 0x02 is iBeacon
            return false;
        }

        this.address = result.getDevice().getAddress();
        this.rssi = result.getRssi();

        return true;
    }

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Writes two uppercase digits per byte, high nibble first: {0x0A, 0xFF} becomes "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Expects an even-length string of hex digits; each pair becomes one byte, high digit first.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    protected IBeacon(Parcel in) {
    }

    public static final Creator<IBeacon> CREATOR = new Creator<IBeacon>() {
        @Override
        public IBeacon createFromParcel(Parcel in) {
            return new IBeacon(in);
        }

        @Override
        public IBeacon[] newArray(int size) {
            return new IBeacon[size];
        }
    };

    public int getAdvFlag() {
        return advFlag;
    }

    public int getCompany() {
        return company;
    }

    public int getIbeaconType() {
        return ibeaconType;
    }

    public int getIbeaconLen() {
        return ibeaconLen;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    public BeaconData toBeaconData() {
        BeaconData bData = new BeaconData(uuid, major, minor, txPower);
        bData.setMacAddress(address);
        bData.setRssi(rssi);
        return bData;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "iBeacon: flag=%02X, company=%04X, uuid=%s, major=%d, minor=%d, tx=%d, rssi=%d, addr=%s",
                advFlag, company, (uuid != null ? uuid.toString() : "null"), major, minor, txPower, rssi, address);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // do nothing
    }
}
