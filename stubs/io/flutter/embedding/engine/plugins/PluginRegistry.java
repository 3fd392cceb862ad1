// Stand-in for the Flutter embedding (io.flutter.embedding.engine.plugins.PluginRegistry): not Flutter's code.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
  /** Attaches the plugin to the engine that owns this registry. */
  void add(FlutterPlugin plugin);
}
