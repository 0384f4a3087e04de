// Stand-in for the classes Tauri generates into the app (TauriActivity, RustWebView,
// RustWebViewClient, Rust), which can't be had here: a window with one WebView whose page talks to
// the core through Ipc; Rust logs each message and keeps it for the tests.
package com.quabelor.kdpdf

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity

abstract class TauriActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val webView = RustWebView(this, javaClass.simpleName)
    val client = RustWebViewClient()
    webView.webViewClient = client
    webView.settings.javaScriptEnabled = true
    webView.addJavascriptInterface(Ipc(webView, client), "ipc")
    onWebViewCreate(webView)
    setContentView(webView)
  }

  open fun onWebViewCreate(webView: RustWebView) {}
}

class RustWebView(context: Context, val id: String) : WebView(context)

class RustWebViewClient : WebViewClient() {
  @JvmField var currentUrl = "about:blank"

  override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
    currentUrl = url
    super.onPageStarted(view, url, favicon)
  }
}

object Rust {
  val messages = mutableListOf<List<String>>()

  @JvmStatic
  fun ipc(id: String, url: String, message: String) {
    Log.i("Rust", "ipc from $id at $url: $message")
    synchronized(messages) { messages.add(listOf(id, url, message)) }
  }
}
