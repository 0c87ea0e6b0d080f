// Stand-in for the Flutter engine's PluginRegistry: no registry here serves Flutter's Java embedding.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface PluginRegistry {

  /** The older embedding's registrar, handed to a plug-in's static registerWith. */
  interface Registrar {
    Activity activity();

    Context context();

    BinaryMessenger messenger();

    Registrar addActivityResultListener(ActivityResultListener listener);

    Registrar addRequestPermissionsResultListener(RequestPermissionsResultListener listener);
  }

  interface ActivityResultListener {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
  }

  interface RequestPermissionsResultListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
  }
}
