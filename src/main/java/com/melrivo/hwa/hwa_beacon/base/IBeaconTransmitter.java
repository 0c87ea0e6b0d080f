/*
 * Advertises one BeaconData as a non-connectable iBeacon packet through the adapter's LE
 * advertiser, with static helpers that check whether advertising is possible and name error codes.
 * initialize fetches the adapter and advertiser lazily; startAdvertising calls it, stops any
 * current advertisement, then starts a new one with the caller's callback, which is kept because
 * stopping needs it. isAdvertising reflects start and stop requests, not the success or failure
 * later reported to that callback.
 */
package com.melrivo.hwa.hwa_beacon.base;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

public class IBeaconTransmitter {
    private static final String TAG = "Hwa.IBeaconTransmitter";

    /**
     * Result codes of checkTransmissionSupported; NOT_SUPPORTED_MULTIPLE_ADVERTISEMENTS is not
     * among the values it returns.
     */
    public static final int SUPPORTED = 0;
    public static final int NOT_SUPPORTED_MIN_SDK = 1;
    public static final int NOT_SUPPORTED_BLE = 2;

    @Deprecated
    public static final int NOT_SUPPORTED_MULTIPLE_ADVERTISEMENTS = 3;
    public static final int NOT_SUPPORTED_CANNOT_GET_ADVERTISER = 4;
    public static final int NOT_SUPPORTED_CANNOT_GET_ADVERTISER_MULTIPLE_ADVERTISEMENTS = 5;

    /**
     * Set when a start is requested and cleared on stop, without waiting for the callback's
     * result.
     */
    private boolean isAdvertising;
    private Context context;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBleAdvertiser;
    private AdvertiseCallback mAdvertiseCallback;

    public IBeaconTransmitter(Context context) {
        this.context = context;
        this.isAdvertising = false;
    }

    /**
     * Fetches the adapter and advertiser only while they are still null, so later calls keep the
     * first ones.
     */
    public void initialize() {
        BluetoothManager mgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mgr != null) {
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = mgr.getAdapter();
            }

            if (mBleAdvertiser == null && mBluetoothAdapter != null) {
                mBleAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
            }

        }
    }

    /**
     * Checks run in order: SDK level, then the LE feature, then whether an advertiser can be
     * obtained. For example, a device with LE but no advertiser and no multiple-advertisement
     * support returns NOT_SUPPORTED_CANNOT_GET_ADVERTISER_MULTIPLE_ADVERTISEMENTS; any exception
     * while looking up the advertiser returns NOT_SUPPORTED_CANNOT_GET_ADVERTISER.
     */
    @SuppressLint("NewApi")
    public static int checkTransmissionSupported(Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return NOT_SUPPORTED_MIN_SDK;
        }
        else if (!context.getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            return NOT_SUPPORTED_BLE;
        }
        else
        {
            try {
                if (((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                        .getBluetoothLeAdvertiser() == null) {
                    if (!((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                            .isMultipleAdvertisementSupported()) {
                        return NOT_SUPPORTED_CANNOT_GET_ADVERTISER_MULTIPLE_ADVERTISEMENTS;
                    }
                    return NOT_SUPPORTED_CANNOT_GET_ADVERTISER;
                }
            }
            catch (Exception e)
            {
                return NOT_SUPPORTED_CANNOT_GET_ADVERTISER;
            }
        }

        return SUPPORTED;
    }

    /**
     * Unknown codes keep the default label, giving "ADVERTISE_FAIELD_UNKONWN = n".
     */
    public static String advertiseErrorToStr(int err_code) {
        String errMsg = "ADVERTISE_FAIELD_UNKONWN";
        switch (err_code) {
            case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                errMsg = "ADVERTISE_FAILED_DATA_TOO_LARGE";
                break;
            case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                errMsg = "ADVERTISE_FAILED_TOO_MANY_ADVERTISERS";
                break;
            case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                errMsg = "ADVERTISE_FAILED_ALREADY_STARTED";
                break;
            case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                errMsg = "ADVERTISE_FAILED_INTERNAL_ERROR";
                break;
            case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                errMsg = "ADVERTISE_FAILED_FEATURE_UNSUPPORTED";
                break;
        }

        return String.format(Locale.US, "%s = %d", errMsg, err_code);
    }

    /**
     * Uses balanced advertise mode and high transmit power.
     */
    public void startAdvertising(BeaconData data, AdvertiseCallback cb) {
        startAdvertising(data, AdvertiseSettings.ADVERTISE_MODE_BALANCED, AdvertiseSettings.ADVERTISE_TX_POWER_HIGH, cb);
    }

    public void startAdvertising(BeaconData data, int mode, int tx_level, AdvertiseCallback cb) {
        Log.i(TAG, "startAdvertising with " + data.toString());
        initialize();
        // An advertisement already running is stopped first, while its callback is still known.
        stopAdvertising();
        mAdvertiseCallback = cb;
        // The packet carries the UUID, major, minor and transmit power taken from the BeaconData.
        AdvertiseData advData = IBeacon.generateAdvertiseData(data.getUuid(), data.getMajorId(), data.getMinorId(), data.getTxPower());
        // Non-connectable, and the zero timeout keeps it running until stopAdvertising.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(mode)
                .setConnectable(false)
                .setTxPowerLevel(tx_level)
                .setTimeout(0) //setting timeout to 0 will disable the timeout
                .build();

        // The result arrives later through the caller's callback; isAdvertising is set regardless.
        mBleAdvertiser.startAdvertising(settings, advData, mAdvertiseCallback);
        isAdvertising = true;
    }

    /**
     * The advertiser is only told to stop when a callback from a previous start is held.
     */
    public void stopAdvertising() {
        Log.i(TAG, "stopAdvertising");
        if (mAdvertiseCallback != null && mBleAdvertiser != null) {
            mBleAdvertiser.stopAdvertising(mAdvertiseCallback);
        }

        mAdvertiseCallback = null;
        isAdvertising = false;
    }

    public boolean isAdvertising() {
        return isAdvertising;
    }

}
