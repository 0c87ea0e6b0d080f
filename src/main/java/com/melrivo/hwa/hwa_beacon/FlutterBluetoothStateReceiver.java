/*
 * Forwards Bluetooth adapter state broadcasts to an event stream. Listening keeps the sink and
 * registers this receiver for ACTION_STATE_CHANGED on the stored context. Each broadcast's state
 * is turned into a string by HwaUtil.parseState and sent. Cancelling unregisters the receiver and
 * drops the sink.
 */
package com.melrivo.hwa.hwa_beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;

/**
 * Streams Bluetooth adapter state changes to the state_event sink as HwaUtil.parseState strings.
 * The receiver is registered with the given context while the stream is listened to.
 */
class FlutterBluetoothStateReceiver extends BroadcastReceiver implements StreamHandler {
  private static final String TAG = "HWA.BluetoothState";

  private final Context context;
  private EventSink eventSink;

  FlutterBluetoothStateReceiver(Context context) {
    this.context = context;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // A broadcast without the state extra yields BluetoothAdapter.ERROR, which is still parsed and
    // sent like any other state.
    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
    Log.d(TAG, "Bluetooth state = " + state);
    // Nothing is sent while no one is listening.
    if (eventSink != null) {
      eventSink.success(HwaUtil.parseState(state));
    }
  }

  @Override
  public void onListen(Object arguments, EventSink events) {
    eventSink = events;
    context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
  }

  @Override
  public void onCancel(Object arguments) {
    // This needs an earlier onListen, because Android's unregisterReceiver throws for a receiver
    // that is not registered.
    context.unregisterReceiver(this);
    eventSink = null;
  }
}
