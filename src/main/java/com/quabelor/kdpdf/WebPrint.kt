/*
 * Offscreen WebViews are kept in views under random UUIDs, and an id is added only once its page
 * has finished loading. openPage creates and loads a view. runScript evaluates a script and then
 * polls its result until the page answers or its id leaves views. writePdf prints a view through
 * printToFile. The views map is the only shared state, and runScript treats a missing id as a
 * closed page.
 */
package com.quabelor.kdpdf

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.printToFile
import android.view.View.MeasureSpec
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt

// Hidden pages, never added to a window, laid out at their paper size for layout checks and PDFs.
// All WebView work runs on the main looper through handler.
class WebPrint(val context: Activity) {
  val handler = Handler(Looper.getMainLooper())
  /**
   * Maps an id to a loaded page. Pages that failed to load never appear here.
   */
  val views = ConcurrentHashMap<String, WebView>()

  // Delivers (id, null) once the page has loaded, or (null, error) when its main frame fails.
  fun openPage(widthIn: Double, heightIn: Double, url: String, deliver: (String?, String?) -> Unit) {
    val view = WebView(context)
    view.settings.javaScriptEnabled = true
    view.settings.allowFileAccess = true
    // 96 CSS px an inch.
    val density = context.resources.displayMetrics.density
    // For example, 6 in at density 2 gives 6 * 96 * 2 = 1152 px.
    val width = (widthIn * 96 * density).roundToInt()
    val height = (heightIn * 96 * density).roundToInt()
    // The view is never attached to a window, so it is measured and laid out by hand; otherwise it
    // would have no size for the page to lay out against.
    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    view.layout(0, 0, width, height)
    view.webViewClient = object : WebViewClient() {
      // Makes deliver run at most once, even if onPageFinished fires again or an error arrives
      // after the page has finished.
      var answered = false

      override fun onPageFinished(view: WebView, url: String) {
        if (answered) return
        answered = true
        val id = UUID.randomUUID().toString()
        views[id] = view
        deliver(id, null)
      }

      override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Errors from subresources are ignored; only a main-frame failure ends the load.
        if (answered || !request.isForMainFrame) return
        answered = true
        // A failed view is destroyed and never added to views.
        view.destroy()
        deliver(null, error.description.toString())
      }
    }
    view.loadUrl(url)
  }

  // Evaluates the wrapped script, then polls window[resultKey] for its {ok} or {error} JSON.
  fun runScript(view: WebView, wrapped: String, resultKey: String, deliver: (String?, String?) -> Unit, id: String) {
    // Each poll checks whether the page is still open, then reads window[resultKey] on the main
    // thread through evaluateJavascript.
    fun poll() {
      if (!views.containsKey(id)) return deliver(null, "The print page is closed")
      view.evaluateJavascript("window.$resultKey") { value ->
        // The value comes back JSON-encoded: a quoted string once set, null before.
        val stored = if (value == null || value == "null") null else JSONTokener(value).nextValue() as String
        val outcome = stored?.let(::JSONObject)
        when {
          // Retries every 50 ms with no limit. The loop ends only when a result is set or the id
          // is removed.
          outcome == null -> handler.postDelayed(::poll, 50)
          outcome.has("error") -> deliver(null, outcome.getString("error"))
          else -> deliver(stored, null)
        }
      }
    }
    // Polling starts only after the wrapped script itself has finished evaluating.
    view.evaluateJavascript(wrapped) { poll() }
  }

  // Prints the page at widthIn x heightIn inches with no margins; delivers null once written.
  fun writePdf(file: File, widthIn: Double, heightIn: Double, view: WebView, deliver: (String?) -> Unit) {
    try {
      // MediaSize takes thousandths of an inch, so 6 x 9 in becomes 6000 x 9000.
      val size = PrintAttributes.MediaSize("kdpdf", "kdpdf", (widthIn * 1000).roundToInt(), (heightIn * 1000).roundToInt())
      val attributes = PrintAttributes.Builder()
        .setMediaSize(size)
        .setResolution(PrintAttributes.Resolution("pdf", "pdf", 300, 300))
        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
        .build()
      // The file name doubles as the print job's document name.
      printToFile(view.createPrintDocumentAdapter(file.name), attributes, file, deliver)
    } catch (exception: Exception) {
      deliver(exception.message ?: exception.toString())
    }
  }
}
