package com.melmetix.emc.melmetix_emc

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: launches MainActivity on a Robolectric phone, then sends each call of -Dcalls
 * ("method key=value ...; method ...") to the updater's channel and prints what came back
 * and each activity the app asked the phone to start. -DunknownSources=true allows installs
 * from unknown sources, as a user does in Settings.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    // The plugin reads this permission on each call, so setting it once here covers every call
    // below.
    shadowOf(app.packageManager).setCanRequestPackageInstalls(System.getProperty("unknownSources") == "true")
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    for (line in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
      val words = line.split(Regex("\\s+"))
      val arguments = words.drop(1).associate {
        val (key, value) = it.split('=', limit = 2)
        // Numbers become Int, as in downloadId=3, so the plugin gets the Int it reads; a word
        // without '=' fails the destructuring with an exception.
        key to (value.toIntOrNull() ?: value)
      }
      println("${words[0]} -> ${controller.get().callUpdater(words[0], arguments)}")
      while (true) {
        // nextStartedActivity removes the intent it returns and gives null once none are left, so
        // this loop drains the queue.
        val intent = shadowOf(app).nextStartedActivity ?: break
        println("  phone starts: action=${intent.action} data=${intent.data} type=${intent.type}" +
          " flags=0x${Integer.toHexString(intent.flags)}")
      }
    }
    // Destroying the activity detaches the plugin and unregisters its download receiver.
    controller.pause().stop().destroy()
  }
}
