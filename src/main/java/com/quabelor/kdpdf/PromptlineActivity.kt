/*
 * A Tauri activity that exposes the launching intent's "jobId" extra to its page as
 * Promptline.jobId(). The extra is read once, when the web view is created, and is an empty string
 * when it is missing.
 */
package com.quabelor.kdpdf

import android.webkit.JavascriptInterface

// The prompt page of one job: a second Tauri window whose page reads the job id from "Promptline".
class PromptlineActivity : TauriActivity() {
  override fun onWebViewCreate(webView: RustWebView) {
    val jobId = intent.getStringExtra("jobId") ?: ""
    webView.addJavascriptInterface(object {
      @JavascriptInterface
      fun jobId() = jobId
    }, "Promptline")
  }
}
