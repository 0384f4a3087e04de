/*
 * Robolectric tests of MainActivity's window setup: a transparent status bar, the dark default
 * background and bar icons, and content padding taken from system-bar and IME insets. They also
 * check that the KdpTheme interface switches the theme both ways, and that the ipc interface
 * forwards page messages to Rust with the activity's name and the current URL. Two short tests
 * cover Logger's user agent and PermissionHelper. JUnit creates a new instance for each test, so
 * every test gets a freshly resumed activity.
 */
package com.quabelor.kdpdf

import android.Manifest.permission.CAMERA
import android.Manifest.permission.INTERNET
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
  /**
   * setup() drives the activity through create, start and resume.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
  /**
   * The web view is the content view's first child.
   */
  private val webView = content.getChildAt(0) as RustWebView
  private val bars = WindowInsetsControllerCompat(activity.window, activity.window.decorView)

  /**
   * Assumes the decor background is a ColorDrawable.
   */
  private fun background() = (activity.window.decorView.background as ColorDrawable).color

  @Test
  fun appStart() {
    assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
    assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
    assertEquals(Color.parseColor("#09090b"), background())
    assertFalse(bars.isAppearanceLightStatusBars || bars.isAppearanceLightNavigationBars)
    // The status bar takes 24 px at the top, the navigation bar 48 px at the bottom, and the
    // keyboard 300 px at the bottom.
    val insets = WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
      .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
      .build()
    // The insets must be consumed at the content view, so its children are not padded a second
    // time.
    assertTrue(ViewCompat.dispatchApplyWindowInsets(content, insets).isConsumed)
    // The expected bottom padding is 300, the larger of the navigation bar's 48 and the keyboard's
    // 300; the top padding of 24 comes from the status bar.
    assertEquals(listOf(0, 24, 0, 300), listOf(content.paddingLeft, content.paddingTop, content.paddingRight, content.paddingBottom))
    assertFalse(webView.settings.supportZoom())
    assertTrue(shadowOf(webView).getJavascriptInterface("KdpTheme") != null)
  }

  @Test
  fun pageThemeSwitchesLightAndBack() {
    val theme = shadowOf(webView).getJavascriptInterface("KdpTheme")
    // The interface object's type is not visible to the test, so setLight is found by reflection
    // and made accessible before it is invoked.
    val setLight = theme.javaClass.getMethod("setLight", Boolean::class.java).apply { isAccessible = true }
    setLight.invoke(theme, true)
    // Runs whatever the call posted to the main looper before the theme is checked.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(Color.WHITE, background())
    assertTrue(bars.isAppearanceLightStatusBars && bars.isAppearanceLightNavigationBars)
    setLight.invoke(theme, false)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(Color.parseColor("#09090b"), background())
    assertFalse(bars.isAppearanceLightStatusBars || bars.isAppearanceLightNavigationBars)
  }

  @Test
  fun pageMessagesReachRustWithViewAndUrl() {
    // Fires the load callbacks so the ipc interface sees a page with a URL.
    shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
    webView.loadUrl("http://tauri.localhost/")
    shadowOf(Looper.getMainLooper()).idle()
    val ipc = shadowOf(webView).getJavascriptInterface("ipc") as Ipc
    // Cleared so that only this test's posts are compared.
    Rust.messages.clear()
    // A null message is dropped; the expected list below holds only the ping message.
    ipc.postMessage(null)
    ipc.postMessage("{\"cmd\":\"ping\"}")
    // Each record holds the activity's simple name, the page URL and the raw message.
    assertEquals(listOf(listOf("MainActivity", "http://tauri.localhost/", "{\"cmd\":\"ping\"}")), Rust.messages)
  }

  @Test
  fun userAgent() {
    // With no parts the user agent is "Tauri"; with parts, each is appended after a slash.
    assertEquals("Tauri", Logger.Companion.buildUserAgent())
    assertEquals("Tauri/a/b", Logger.Companion.buildUserAgent("a", "b"))
  }

  @Test
  fun permissionCheck() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(INTERNET, CAMERA)
    assertTrue(PermissionHelper.hasPermissions(app, arrayOf(INTERNET, CAMERA)))
    shadowOf(app).denyPermissions(CAMERA)
    assertFalse(PermissionHelper.hasPermissions(app, arrayOf(INTERNET, CAMERA)))
    // An empty permission list counts as all granted.
    assertTrue(PermissionHelper.hasPermissions(app, arrayOf()))
  }
}
