package com.melmetix.emc.melmetix_emc

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Sends one call to the channel "flutter_chen_updater" over the activity's engine, as the app's Dart side does,
 * and returns what came back: the success value, "error CODE: message" or "notImplemented".
 */
fun MainActivity.callUpdater(method: String, arguments: Map<String, Any>? = null): Any? {
  // The messenger runs the handler inside this call, so answer is set before the return; a handler
  // that answered later would leave it null.
  var answer: Any? = null
  flutterEngine.dartExecutor.handleMessageFromDart("flutter_chen_updater", MethodCall(method, arguments),
    object : MethodChannel.Result {
      override fun success(result: Any?) { answer = result }
      override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
        answer = "error $errorCode: $errorMessage"
      }
      override fun notImplemented() { answer = "notImplemented" }
    })
  return answer
}
