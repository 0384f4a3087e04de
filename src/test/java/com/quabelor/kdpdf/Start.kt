/*
 * Builds the activity, calls one DevicePlugin method picked by name through reflection, then runs
 * queued main-thread work every 20 ms until the Invoke is resolved or rejected or ten seconds
 * pass, printing each activity launched meanwhile.
 */
package com.quabelor.kdpdf

import android.os.Looper
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The README's start command, not a test: MainActivity under Robolectric, then one DevicePlugin
// command (-Dcommand, its JSON arguments in -Dargs) and what it resolves or rejects.
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val plugin = DevicePlugin(activity)
    val invoke = Invoke(JSObject(System.getProperty("args", "{}")))
    // getMethod needs a public method taking exactly one Invoke, so an unknown name throws
    // NoSuchMethodException and ends the run.
    DevicePlugin::class.java.getMethod(System.getProperty("command", "androidId"), Invoke::class.java).invoke(plugin, invoke)
    val deadline = System.currentTimeMillis() + 10_000
    do {
      shadowOf(Looper.getMainLooper()).idle()
      // The sequence drains every queued launch and stops once nextStartedActivity gives null.
      generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("started: $it ${it.extras ?: ""}") }
      Thread.sleep(20)
    } while (invoke.resolved == null && invoke.rejected == null && System.currentTimeMillis() < deadline)
    println(invoke.resolved?.let { "resolved: $it" } ?: invoke.rejected?.let { "rejected: $it" } ?: "no answer yet")
  }
}
