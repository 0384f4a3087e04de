/*
 * Tests DevicePlugin's print-page commands and their use of plugin.webPrint. Pages open only from
 * inside cacheDir/layout-print. Evaluation polls until the page answers or is closed, and a PDF
 * request for a closed page is rejected. Closing a page removes its view, and the work folder is
 * created on request. LoadingWebView reports every load as finished at once, so opening a page
 * resolves without real loading.
 */
package com.quabelor.kdpdf

import android.os.Looper
import android.webkit.WebView
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.File

// Robolectric's WebView loads nothing: this one answers every page load as finished.
@Implements(WebView::class)
class LoadingWebView : ShadowWebView() {
  @Implementation
  override fun loadUrl(url: String) {
    // The callbacks fire before the real loadUrl, so the page's onPageFinished runs within this
    // call.
    performSuccessfulPageLoadClientCallbacks()
    super.loadUrl(url)
  }
}

/**
 * A 6 x 9 in page, shared by the open and PDF tests.
 */
const val PAGE_SIZE = "{\"widthIn\":6,\"heightIn\":9}"

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadingWebView::class])
class PrintTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val plugin = DevicePlugin(activity)

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun run(command: (Invoke) -> Unit, args: JSObject) = Invoke(args).also { command(it); idle() }

  private fun open(): String {
    // The page is written inside layout-print, the only folder printPageOpen accepts.
    val page = File(activity.cacheDir, "layout-print/book.html").apply { parentFile!!.mkdirs(); writeText("<p>page</p>") }
    return run(plugin::printPageOpen, JSObject(PAGE_SIZE).put("path", page.path)).resolved!!.getString("id")
  }

  // Answers the page's last evaluateJavascript call.
  private fun answer(id: String, value: String) {
    // Answers the page's most recent evaluateJavascript callback, which during an eval is the
    // poll's read of the result key, and then lets any posted work run.
    shadowOf(plugin.webPrint.views[id]).lastEvaluatedJavascriptCallback.onReceiveValue(value)
    idle()
  }

  private fun eval(id: String) = run(plugin::printPageEval, JSObject().put("id", id).put("script", "document.body.scrollHeight"))

  @Test
  fun printPageOpen() {
    val id = open()
    assertTrue(plugin.webPrint.views.containsKey(id))
    val outside = File(activity.cacheDir, "book.html").apply { writeText("<p>page</p>") }
    val rejected = run(plugin::printPageOpen, JSObject(PAGE_SIZE).put("path", outside.path))
    assertEquals("The print document is not in the print folder", rejected.rejected)
  }

  @Test
  fun printPageEval() {
    val id = open()
    val ok = eval(id)
    // The script sent to the page wraps the given expression.
    assertTrue(shadowOf(plugin.webPrint.views[id]).lastEvaluatedJavascript.contains("document.body.scrollHeight"))
    answer(id, "null")
    answer(id, "null")
    // Two "not ready" answers followed by a quoted result; the resolved json is the unquoted
    // object text.
    answer(id, JSONObject.quote("{\"ok\":1200}"))
    assertEquals("{\"ok\":1200}", ok.resolved!!.getString("json"))

    val failed = eval(id)
    answer(id, "null")
    // An error field in the result becomes a rejection carrying its message.
    answer(id, JSONObject.quote("{\"error\":\"ReferenceError: x\"}"))
    assertEquals("ReferenceError: x", failed.rejected)

    val closed = eval(id)
    // The view is captured first, because closing removes it from views.
    val view = plugin.webPrint.views[id]
    run(plugin::printPageClose, JSObject().put("id", id))
    // A pending poll answered after the close finds the id gone and rejects.
    shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue("null")
    assertEquals("The print page is closed", closed.rejected)
  }

  @Test
  fun printPagePdf() {
    val id = open()
    val out = File(activity.cacheDir, "layout-print/book.pdf")
    val pdf = { page: String -> run(plugin::printPagePdf, JSObject(PAGE_SIZE).put("id", page).put("out", out.path)) }
    // An id that was never opened is treated as a closed page.
    assertEquals("The print page is closed", pdf("gone").rejected)
    // Robolectric's WebView has no print adapter: the failure is answered, not thrown.
    assertTrue(pdf(id).rejected!!.isNotEmpty())
  }

  @Test
  fun printPageClose() {
    val id = open()
    assertTrue(run(plugin::printPageClose, JSObject().put("id", id)).resolved != null)
    // Closing leaves no views behind.
    assertTrue(plugin.webPrint.views.isEmpty())
  }

  @Test
  fun printWorkDir() {
    val path = run(plugin::printWorkDir, JSObject()).resolved!!.getString("path")
    // The work folder is cacheDir/layout-print, and it exists once the call returns.
    assertEquals(File(activity.cacheDir, "layout-print").absolutePath, path)
    assertTrue(File(path).isDirectory)
  }
}
