/*
 * A Runnable, so it can be posted to the UI thread. It sets the window background to white or to
 * #09090b, and turns the light status-bar and navigation-bar icon appearance on or off together
 * with it.
 */
package com.quabelor.kdpdf

import android.app.Activity
import android.graphics.Color
import androidx.core.view.WindowInsetsControllerCompat

// Switches the window between the page's light theme (white, dark bar icons) and the dark one.
class LightThemeApplier(val activity: Activity, val light: Boolean) : Runnable {
  override fun run() {
    val decorView = activity.window.decorView
    decorView.setBackgroundColor(if (light) Color.WHITE else Color.parseColor("#09090b"))
    val controller = WindowInsetsControllerCompat(activity.window, decorView)
    controller.isAppearanceLightStatusBars = light
    controller.isAppearanceLightNavigationBars = light
  }
}
