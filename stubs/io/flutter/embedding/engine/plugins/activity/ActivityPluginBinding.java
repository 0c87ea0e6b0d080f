// Stand-in for the Flutter engine's ActivityPluginBinding: no registry here serves Flutter's Java
// embedding. The engine's part (a test or the example) makes one for an Activity.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public class ActivityPluginBinding {
  private final Activity activity;

  public ActivityPluginBinding(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }
}
