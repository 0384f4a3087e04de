/*
 * Tests two screen handoffs. openPublishingBrowser accepts only the one local helper URL and
 * starts PublishingBrowserActivity, which loads that URL. openPromptline starts
 * PromptlineActivity, whose page can read the job id through its Promptline interface. Each
 * started intent is fed straight into Robolectric to build the target activity, which checks that
 * the intent carries what that screen reads.
 */
package com.quabelor.kdpdf

import android.os.Looper
import android.view.ViewGroup
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val plugin = DevicePlugin(activity)

  private fun run(command: (Invoke) -> Unit, args: JSObject) = Invoke(args).also {
    command(it)
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun openPublishingBrowser() {
    val helper = "http://127.0.0.1:8790/kdp-helper/"
    // The accepted handoff resolves with an empty object.
    assertEquals(JSObject().toString(), run(plugin::openPublishingBrowser, JSObject().put("url", helper)).resolved.toString())
    val started = shadowOf(activity).nextStartedActivity
    // Building the screen from the started intent checks that the URL travels as the intent's
    // data.
    val screen = Robolectric.buildActivity(PublishingBrowserActivity::class.java, started).setup().get()
    assertEquals(helper, shadowOf(screen.webView).lastLoadedUrl)
    // Rejected in turn: a different scheme, a host name instead of the numeric address, and a
    // different path.
    for (url in listOf("https://127.0.0.1:8790/kdp-helper/", "http://localhost:8790/kdp-helper/", "http://127.0.0.1:8790/other/")) {
      assertEquals("Invalid publishing handoff", run(plugin::openPublishingBrowser, JSObject().put("url", url)).rejected)
    }
  }

  @Test
  fun openPromptline() {
    assertEquals("opened", run(plugin::openPromptline, JSObject().put("jobId", "job-7")).resolved!!.getString("status"))
    val screen = Robolectric.buildActivity(PromptlineActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
    val page = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as RustWebView
    val promptline = shadowOf(page).getJavascriptInterface("Promptline")
    // The interface object's type is not visible to the test, so jobId is reached by reflection
    // and made accessible before the call.
    assertEquals("job-7", promptline.javaClass.getMethod("jobId").apply { isAccessible = true }.invoke(promptline))
  }
}
