// Stand-in for the Flutter embedding (io.flutter.embedding.android.FlutterActivity): not Flutter's code.
// It hosts the engine and registers the app's plugins; no Flutter UI is drawn.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    try {
      Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
          .getMethod("registerWith", FlutterEngine.class)
          .invoke(null, flutterEngine);
    } catch (ReflectiveOperationException e) {
      // A missing registrant throws here, while Flutter only logs an error and goes on.
      throw new IllegalStateException("Could not register the app's plugins", e);
    }
  }

  @Override
  protected void onDestroy() {
    flutterEngine.destroy();
    super.onDestroy();
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}
