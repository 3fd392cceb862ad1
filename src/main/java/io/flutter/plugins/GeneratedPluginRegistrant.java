package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with the engine.
 */
public final class GeneratedPluginRegistrant {
  /**
   * FlutterActivity.onCreate finds this class and method by name through reflection, so keep both.
   */
  public static void registerWith(FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new com.example.flutter_chen_updater.FlutterChenUpdaterPlugin());
  }
}
