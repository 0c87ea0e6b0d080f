/*
 * Connects Flutter to the beacon singleton returned by HwaBeacon.get(), which holds nearly all
 * shared state. One method channel dispatches named calls to the singleton. Five event channels
 * hand their stream sinks to it, or, for Bluetooth state, to a separate receiver. Calls that need
 * a permission or settings dialog park their Result on the singleton, and the activity-result and
 * permission-result callbacks here complete it later. The activity lifecycle callbacks keep the
 * singleton's activity reference current. The channels exist only between onAttachedToEngine and
 * onDetachedFromEngine.
 */
package com.melrivo.hwa.hwa_beacon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.melrivo.hwa.hwa_beacon.base.BeaconData;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.util.Map;
import java.util.UUID;

public class HwaBeaconPlugin implements FlutterPlugin, MethodCallHandler, PluginRegistry.RequestPermissionsResultListener, PluginRegistry.ActivityResultListener, ActivityAware {

  private static final String TAG = "HWA.Plugin";

  /**
   * Application context, set when attached to the engine and cleared on detach.
   */
  private Context context;

  /// The MethodChannel that handles the communication between Flutter and native Android
  private MethodChannel methodChannel;
  /**
   * Each event channel is created in onAttachedToEngine with one of the handlers below and set to
   * null in onDetachedFromEngine; all channel names share the method channel's prefix.
   */
  private EventChannel eventChannelAdvertise;
  private EventChannel eventChannelRanging;
  private EventChannel eventChannelMonitoring;
  private EventChannel eventChannelBluetoothState;
  private EventChannel eventChannelAuthorizationStatus;

  // Event Handlers
  private final StreamHandler advertiseStreamHandler = new StreamHandler() {
    // Subscribing stores the sink on the singleton for advertise events, and cancelling replaces
    // it with null so nothing more is sent to a closed stream.
    @Override
    public void onListen(Object arguments, EventSink events) {
      Log.d(TAG, "Subscribe advertise event = " + arguments);
      HwaBeacon.get().setEventSinkAdvertise(events);
    }

    @Override
    public void onCancel(Object arguments) {
      Log.d(TAG, "Unsubscribe advertise event = " + arguments);
      HwaBeacon.get().setEventSinkAdvertise(null);
    }
  };

  private final StreamHandler rangingStreamHandler = new StreamHandler() {
    // The subscription arguments go unchanged to subscribeRanging along with the sink; cancelling
    // stops ranging itself, not just event delivery.
    @Override
    public void onListen(Object arguments, EventSink events) {
      Log.d(TAG, "Start ranging = " + arguments);
      HwaBeacon.get().subscribeRanging(arguments, events);
    }

    @Override
    public void onCancel(Object arguments) {
      Log.d(TAG, "Stop ranging = " + arguments);
      HwaBeacon.get().stopRanging();
    }
  };

  private final StreamHandler monitoringStreamHandler = new StreamHandler() {
    // Same pattern as ranging: arguments and sink start monitoring, and cancelling stops it.
    @Override
    public void onListen(Object arguments, EventSink events) {
      Log.d(TAG, "Start Monitoring = " + arguments);
      HwaBeacon.get().subscribeMonitoring(arguments, events);
    }

    @Override
    public void onCancel(Object arguments) {
      Log.d(TAG, "Stop Monitoring = " + arguments);
      HwaBeacon.get().stopMonitoring();
    }
  };

  private final StreamHandler authorizationStreamHandler = new StreamHandler() {
    // No stop method exists for this stream; subscribeAuthorization(null) unsubscribes.
    // onRequestPermissionsResult pushes ALLOWED or DENIED into whatever sink is stored here.
    @Override
    public void onListen(Object arguments, EventSink events) {
      Log.d(TAG, "Start Auth Stream = " + events);
      HwaBeacon.get().subscribeAuthorization(events);
    }

    @Override
    public void onCancel(Object arguments) {
      Log.d(TAG, "Stop Auth Stream = " + arguments);
      HwaBeacon.get().subscribeAuthorization(null);
    }
  };

  /** Plugin registration. */
  public static void registerWith(Registrar registrar) {
    // Registrar-based registration: the singleton gets the registrar and the activity before the
    // channels are built, then calls init again through the shared setup. Activity and permission
    // listeners are added directly on the registrar rather than through onAttachedToActivity.
    Log.i(TAG, "registerWith Called");

    // initialize
    final HwaBeaconPlugin plugin = new HwaBeaconPlugin();
    HwaBeacon.get().init(registrar);
    HwaBeacon.get().setActivity(registrar.activity());

    plugin.onAttachedToEngine(registrar.context(), registrar.messenger());
    registrar.addActivityResultListener(plugin);
    registrar.addRequestPermissionsResultListener(plugin);
  }

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
    Log.i(TAG, "onAttachedToEngine Called");
    // Embedding-based entry point, delegating to the shared setup with the application context.
    onAttachedToEngine(binding.getApplicationContext(), binding.getBinaryMessenger());
  }

  /**
   * Shared setup for both registration paths; the singleton is initialised before any handler is
   * installed, so a stream subscription or method call always finds it ready.
   */
  private void onAttachedToEngine(Context applicationContext, BinaryMessenger messenger) {
    Log.i(TAG, "*** onAttachedToEngine context = " + applicationContext.getClass().getCanonicalName());
    context = applicationContext;

    HwaBeacon.get().init(context, true);

    methodChannel = new MethodChannel(messenger, "com.melrivo.hwa.hwa_beacon/beacon");
    methodChannel.setMethodCallHandler(this);

    eventChannelAdvertise = new EventChannel(messenger, "com.melrivo.hwa.hwa_beacon/beacon_event");
    eventChannelAdvertise.setStreamHandler(advertiseStreamHandler);

    eventChannelRanging = new EventChannel(messenger, "com.melrivo.hwa.hwa_beacon/ranging_event");
    eventChannelRanging.setStreamHandler(rangingStreamHandler);

    eventChannelMonitoring = new EventChannel(messenger, "com.melrivo.hwa.hwa_beacon/monitoring_event");
    eventChannelMonitoring.setStreamHandler(monitoringStreamHandler);

    eventChannelBluetoothState = new EventChannel(messenger, "com.melrivo.hwa.hwa_beacon/state_event");
    // Unlike the other channels, Bluetooth state is served by a new receiver object built on the
    // application context rather than by the singleton.
    eventChannelBluetoothState.setStreamHandler(new FlutterBluetoothStateReceiver(applicationContext));

    eventChannelAuthorizationStatus = new EventChannel(messenger, "com.melrivo.hwa.hwa_beacon/auth_event");
    eventChannelAuthorizationStatus.setStreamHandler(authorizationStreamHandler);
  }

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    // Dispatch is a chain of name comparisons, and any unmatched name ends in notImplemented. Each
    // branch must complete the Result exactly once: either here, or by handing it to the singleton
    // (initializeScanning, requestAuthorization) for a later callback to complete.
    if (call.method.equals("getPlatformVersion")) {
      // Answers with manufacturer, model and OS release joined by spaces, for example "Maker Model
      // Android 13".
      result.success(String.format("%s %s Android %s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE));

    } else if (call.method.equals("isTxSupported")) {
      result.success(HwaBeacon.get().isTxSupported());

    } else if (call.method.equals("startAdvertising")) {
      Log.i(TAG, "enter startAdvertising");
      // The arguments are cast to a map without checking. A missing or malformed uuid makes
      // UUID.fromString throw before the Result is completed.
      Map<String, Object> map = (Map<String, Object>) call.arguments;

      // Absent majorId, minorId and txPower default to 0. HwaUtil.getInt casts directly, so a
      // non-integer value throws ClassCastException.
      BeaconData beacon = new BeaconData(
        UUID.fromString((String) map.get("uuid")),
        HwaUtil.getInt(map, "majorId", 0x0000),
        HwaUtil.getInt(map, "minorId", 0x0000),
        HwaUtil.getInt(map, "txPower", 0)
      );
      beacon.setLayout((String) map.get("layout"));
      Log.i(TAG, beacon.toString());

      // Success is reported as soon as startAdvertising returns; the reply does not wait for any
      // advertise event.
      HwaBeacon.get().startAdvertising(beacon);
      result.success(true);

    } else if (call.method.equals("stopAdvertising")) {
      HwaBeacon.get().stopAdvertising();
      Log.i(TAG, "enter stopAdertising");
      result.success(true);

    } else if (call.method.equals("isAdvertising")) {
      result.success(HwaBeacon.get().isAdvertising());

    } else if (call.method.equals("initializeScanning")) {
      Log.i(TAG, "enter initializeScanning");
      // The Result is passed on, and the singleton decides when and how to complete it.
      HwaBeacon.get().initializeScanning(result);

    } else if (call.method.equals("initializeAndCheckScanning")) {
      Log.i(TAG, "enter initializeAndCheckScanning");
      HwaBeacon.get().initializeAndCheckScanning(result);

    } else if (call.method.equals("getAuthorizationStatus")) {
      Log.i(TAG, "enter getAuthorizationStatus");
      // Uses the same ALLOWED/DENIED strings that onRequestPermissionsResult feeds into the
      // authorization stream.
      result.success(HwaBeacon.get().checkLocationServicesPermission() ? "ALLOWED" : "DENIED");

    } else if (call.method.equals("checkLocationService")) {
      Log.i(TAG, "enter checkLocationService");
      result.success(HwaBeacon.get().checkLocationServicesIfEnabled());

    } else if (call.method.equals("startRanging")) {
      Log.i(TAG, "enter startRanging");
      // false is read as "no region defined", and the error details carry that false value back to
      // Dart.
      boolean success = HwaBeacon.get().startRanging();
      if (success) {
        result.success(true);
      } else {
        result.error("HWA_REGION", "Region is not defined", success);
      }

    } else if (call.method.equals("startMonitoring")) {
      Log.i(TAG, "enter startMonitoring");
      boolean success = HwaBeacon.get().startMonitoring();
      if (success) {
        result.success(true);
      } else {
        result.error("HWA_REGION", "Region is not defined", success);
      }

    } else if (call.method.equals("stopRanging")) {
      Log.i(TAG, "enter stopRanging");
      HwaBeacon.get().stopRanging();
      result.success(true);

    } else if (call.method.equals("stopMonitoring")) {
      Log.i(TAG, "enter stopMonitoring");
      HwaBeacon.get().stopMonitoring();
      result.success(true);

    } else if (call.method.equals("getBluetoothState")) {
      Log.i(TAG, "enter getBluetoothState");
      // Any RuntimeException from the Bluetooth check is reported as STATE_UNSUPPORTED rather than
      // as an error, so Dart always receives one of three state strings.
      try {
        result.success(HwaBeacon.get().checkBluetoothIfEnabled() ? "STATE_ON" : "STATE_OFF");
      } catch (RuntimeException ex) {
        Log.e(TAG, ex.toString(), ex);
        // if bluetooth is not supported
        result.success("STATE_UNSUPPORTED");
      }

    } else if (call.method.equals("requestAuthorization")) {
      Log.i(TAG, "enter requestAuthorization");
      // Without location permission, the Result is parked on the singleton and completed by
      // onRequestPermissionsResult, or by onActivityResult when a Bluetooth dialog is involved.
      // With permission already held, the call succeeds at once without showing a dialog.
      if (!HwaBeacon.get().checkLocationServicesPermission()) {
        HwaBeacon.get().setFlutterResult(result);
        HwaBeacon.get().requestLocationPermission();
      } else {
        result.success(true);
      }
    } else if (call.method.equals("requestAuthorization2")) {
      Log.i(TAG, "enter requestAuthorization2");
      // The check is the same location-permission test as requestAuthorization, but the request
      // asks for Bluetooth permissions; the parked Result is completed by the same callbacks.
      if (!HwaBeacon.get().checkLocationServicesPermission()) {
        HwaBeacon.get().setFlutterResult(result);
        HwaBeacon.get().requestBluetoothPermissions();
      } else {
        result.success(true);
      }

    } else if (call.method.equals("openBluetoothSettings")) {
      Log.i(TAG, "enter openBluetoothSettings");
      // Both branches answer true. When Bluetooth is off, the Result is completed before the
      // settings screen opens, so Dart does not wait on the user.
      if (!HwaBeacon.get().checkBluetoothIfEnabled()) {
        Log.i(TAG, "Bluetooth is off, so open bluetooth settings");
        result.success(true);
        HwaBeacon.get().openBluetoothSettings();
      } else {
        Log.i(TAG, "Bluetooth is ON, so ignore");
        result.success(true);
      }

    } else if (call.method.equals("openLocationSettings")) {
      Log.i(TAG, "enter openLocationSettings");
      HwaBeacon.get().openLocationSettings();
      result.success(true);

    } else if (call.method.equals("openApplicationSettings")) {
      Log.i(TAG, "enter openApplicationSettings");
      result.notImplemented();

    } else if (call.method.equals("close")) {
      // Closing scanning always reports success.
      HwaBeacon.get().closeScanning();
      result.success(true);

    } else if (call.method.equals("writeProp")) {
      String key   = call.argument("name");
      Object value = call.argument("value");
      // A false from writeProp becomes an HWA_PROP error whose details are false.
      boolean success = HwaBeacon.get().writeProp(key, value);
      if (success) {
        result.success(true);
      } else {
        result.error("HWA_PROP", "Error writing props", false);
      }

    } else if (call.method.equals("readPropLong")) {
      String key     = call.argument("name");
      Object defVal  = call.argument("defVal");
      // Dart ints arrive as Integer when they fit in 32 bits and as Long otherwise, so both are
      // widened to long. For example, defVal 5 arrives as Integer and becomes 5L, while 5000000000
      // arrives as Long and is used as is. A missing default reads as 0, and any other type throws
      // ClassCastException.
      long val       = 0;
      if (defVal == null)
        val = 0;
      else if (defVal instanceof Integer)
        val = (int) defVal;
      else
        val = (long) defVal;

      long ret = HwaBeacon.get().readPropLong(key, val);
      result.success(ret);

    } else if (call.method.equals("readPropString")) {
      String key     = call.argument("name");
      String defVal  = call.argument("defVal");
      String ret = HwaBeacon.get().readPropString(key, defVal);
      result.success(ret);

    } else if (call.method.equals("readPropBool")) {
      String key      = call.argument("name");
      Boolean defVal  = call.argument("defVal");
      // A missing default is treated as false.
      boolean val = defVal != null && defVal;
      boolean ret = HwaBeacon.get().readPropBool(key, val);
      result.success(ret);

    } else if (call.method.equals("readPropFloat")) {
      String key      = call.argument("name");
      // Flutter delivers Dart doubles as Double
      Number defVal   = call.argument("defVal");
      // A missing default becomes 0. A Dart double is narrowed to float, so 0.1 becomes the
      // nearest float value, and the value read back is also a float.
      float val       = defVal == null ? 0 : defVal.floatValue();
      float ret       = HwaBeacon.get().readPropFloat(key, val);
      result.success(ret);

    } else if (call.method.equals("setEnableHlink")) {
      Boolean enable = call.argument("enable");
      // Unlike the string setters below, a missing flag is rejected with an error instead of being
      // passed on.
      if (enable != null) {
        HwaBeacon.get().setEnableHlink(enable);
        result.success(true);
      } else {
        result.error("HWA_PROP", "Error writing enableHlink", false);
      }

    } else if (call.method.equals("getEnableHlink")) {
      boolean ret   = HwaBeacon.get().getEnableHlink();
      result.success(ret);

    } else if (call.method.equals("setUserToken")) {
      String token  = call.argument("token");
      // The token is forwarded as given, including null when the argument is absent; setReportUrl
      // below does the same.
      HwaBeacon.get().setUserToken(token);
      result.success(true);

    } else if (call.method.equals("getUserToken")) {
      String ret    = HwaBeacon.get().getUserToken();
      result.success(ret);

    } else if (call.method.equals("setReportUrl")) {
      String url    = call.argument("url");
      HwaBeacon.get().setReportUrl(url);
      result.success(true);

    } else if (call.method.equals("getReportUrl")) {
      String ret    = HwaBeacon.get().getReportUrl();
      result.success(ret);

    } else if (call.method.equals("setReportInterval")) {
      Integer mins  = call.argument("interval");
      // A missing interval is rejected, so setReportInterval always receives a non-null value.
      if (mins != null) {
        HwaBeacon.get().setReportInterval(mins);
        result.success(true);
      } else {
        result.error("HWA_PROP", "Error writing reportInterval", false);
      }

    } else if (call.method.equals("getReportInterval")) {
      int ret    = HwaBeacon.get().getReportInterval();
      result.success(ret);

    } else if (call.method.equals("getReportLocation")) {
      boolean ret = HwaBeacon.get().getReportLocation();
      result.success(ret);

    } else if (call.method.equals("setReportLocation")) {
      Boolean enable = call.argument("location");
      if (enable != null) {
        HwaBeacon.get().setReportLocation(enable);
        result.success(true);
      } else {
        result.error("HWA_PROP", "Error writing reportLocation", false);
      }

    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    Log.i(TAG, "onDetachedFromEngine Called");
    // Advertising is stopped before the handlers are detached. Ranging and monitoring are left to
    // their stream cancellations.
    HwaBeacon.get().stopAdvertising();

    context = null;
    // Handlers are removed from the channels before the fields are cleared, so no further calls
    // reach this instance.
    methodChannel.setMethodCallHandler(null);
    eventChannelAdvertise.setStreamHandler(null);
    eventChannelRanging.setStreamHandler(null);
    eventChannelMonitoring.setStreamHandler(null);
    eventChannelBluetoothState.setStreamHandler(null);
    eventChannelAuthorizationStatus.setStreamHandler(null);

    methodChannel = null;
    eventChannelAdvertise = null;
    eventChannelRanging = null;
    eventChannelMonitoring = null;
    eventChannelBluetoothState = null;
    eventChannelAuthorizationStatus = null;
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.i(TAG, "onActiveResult " + requestCode);
    // Only this request code with RESULT_OK counts as success. Any other code returns false at
    // once, leaving it and the pending Result to other listeners.
    if (requestCode != HwaBeacon.REQUEST_CODE_BLUETOOTH) {
      return false;
    }
    // Only RESULT_OK counts as Bluetooth being enabled; cancelling the dialog gives a different
    // result code.
    boolean success = (resultCode == Activity.RESULT_OK);

    if (success) {
      // Bluetooth is now on but location permission is missing, so the permission request is
      // started and the pending Result is left for onRequestPermissionsResult to complete.
      if (!HwaBeacon.get().checkLocationServicesPermission()) {
        HwaBeacon.get().requestLocationPermission();
      } else {
        // return success to flutter
        if (HwaBeacon.get().getFlutterResultBluetooth() != null) {
          // The Bluetooth-specific pending Result takes precedence over the general one. Only one
          // of them is completed and cleared per callback, so the other stays pending.
          HwaBeacon.get().getFlutterResultBluetooth().success(true);
          HwaBeacon.get().setFlutterResultBluetooth(null);
        } else if (HwaBeacon.get().getFlutterResult() != null) {
          HwaBeacon.get().getFlutterResult().success(true);
          HwaBeacon.get().setFlutterResult(null);
        }
      }
    } else {
      // On refusal, the same precedence applies: whichever pending Result is found first receives
      // a "bluetooth disabled" error.
      if (HwaBeacon.get().getFlutterResultBluetooth() != null) {
        HwaBeacon.get().getFlutterResultBluetooth().error("Beacon", "bluetooth disabled", null);
        HwaBeacon.get().setFlutterResultBluetooth(null);
      } else if (HwaBeacon.get().getFlutterResult() != null) {
        HwaBeacon.get().getFlutterResult().error("Beacon", "bluetooth disabled", null);
        HwaBeacon.get().setFlutterResult(null);
      }
    }

    return success;
  }

  @Override
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    Log.i(TAG, "onRequestPermissionResult " + requestCode);
    // Only the first permission and grant are examined. Success needs a grant and no pending
    // rationale. For example, granted gives rationale false and success true, while a plain denial
    // gives rationale true and success false. Empty arrays, as when the dialog is interrupted,
    // leave success false.
    boolean success = false;

    // Other request codes return false without touching the pending Result or the stream.
    if (requestCode != HwaBeacon.REQUEST_CODE_LOCATION) {
      return success;
    }

    if (permissions.length > 0 && grantResults.length > 0) {
      String permission = permissions[0];
      boolean isRationale = ActivityCompat.shouldShowRequestPermissionRationale(HwaBeacon.get().getActivity(), permission);
      success = !isRationale && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    // return the result to flutter
    Log.i(TAG, "Location Permission = " + success);
    // The pending Result is completed and then cleared so a later callback cannot complete it
    // twice.
    if (HwaBeacon.get().getFlutterResult() != null) {
      if (success)
        HwaBeacon.get().getFlutterResult().success(true);
      else
        HwaBeacon.get().getFlutterResult().error("Beacon", "location services not allowed", null);
      HwaBeacon.get().setFlutterResult(null);
    }

    // The authorization stream is fed on every location result, even when no Flutter call was
    // waiting.
    if (success) {
      HwaBeacon.get().feedAuthorizationStream("ALLOWED");
    } else {
      HwaBeacon.get().feedAuthorizationStream("DENIED");
    }

    return success;
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    Log.i(TAG, "onAttachedToActivity with " + binding.getActivity());
    // The activity stored here is used by the permission rationale check in
    // onRequestPermissionsResult and by permission and settings requests.
    HwaBeacon.get().setActivity(binding.getActivity());
    binding.addActivityResultListener(this);
    binding.addRequestPermissionsResultListener(this);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    Log.i(TAG, "onDetachedFromActivityForConfigChanges");
    // The activity reference is dropped while the configuration changes and restored by
    // onReattachedToActivityForConfigChanges.
    HwaBeacon.get().setActivity(null);
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    Log.i(TAG, "onReattachedToActivityForConfigChanges with " + binding.getActivity());
    // A reattach provides a new binding, so both listeners are registered again on it.
    HwaBeacon.get().setActivity(binding.getActivity());
    binding.addActivityResultListener(this);
    binding.addRequestPermissionsResultListener(this);
  }

  @Override
  public void onDetachedFromActivity() {
    Log.i(TAG, "onDetachedFromActivity");
    HwaBeacon.get().setActivity(null);
  }
}
