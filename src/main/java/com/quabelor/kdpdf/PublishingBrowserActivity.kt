/*
 * A plain WebView screen that loads the intent's data URI with JavaScript and DOM storage turned
 * on. The default WebViewClient keeps link navigation inside this view instead of handing it to
 * another app.
 */
package com.quabelor.kdpdf

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

// Shows the local publishing helper page that openPublishingBrowser hands over.
class PublishingBrowserActivity : Activity() {
  /**
   * Set in onCreate. It is read by onBackPressed and by tests.
   */
  lateinit var webView: WebView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    webView = WebView(this)
    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = true
    webView.webViewClient = WebViewClient()
    setContentView(webView)
    // Throws if the intent carries no data URI.
    webView.loadUrl(intent.dataString!!)
  }

  @Deprecated("Back goes through the page's history first.")
  override fun onBackPressed() {
    if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
  }
}
