/*
 * Hosts the Flutter app in an Android activity, adding nothing to FlutterActivity's defaults.
 */
package com.melmetix.emc.melmetix_emc

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
