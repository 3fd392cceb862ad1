// Stand-in for the Flutter embedding (io.flutter.plugin.common.BinaryMessenger): not Flutter's code.
// No byte codec: each channel's handler is kept under the channel's name and handed MethodCall objects.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  /** Delivers a call from the Dart side; a channel with no handler answers notImplemented. */
  public void handleMessageFromDart(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      // The handler runs at once, inside this call, while Flutter delivers messages later.
      handler.onMethodCall(call, result);
    }
  }
}
