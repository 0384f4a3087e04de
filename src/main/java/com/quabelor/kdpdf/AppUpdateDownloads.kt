/*
 * Keeps track of one update APK download at a time through the system DownloadManager.
 * startDownload enqueues the download and records its id and version in private preferences;
 * queryStatus reads that record back and maps DownloadManager's status to a plain word. On
 * success, queryStatus also copies the APK into cacheDir/app-updates/<version>/update.apk. The two
 * methods share state only through the "id" and "version" preference keys. Because each
 * startDownload removes the earlier download, asking about an older version afterwards answers
 * "none".
 */
package com.quabelor.kdpdf

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import app.tauri.plugin.JSObject
import org.json.JSONObject
import java.io.File

// The update APK's download through the system DownloadManager; its id and version are kept in
// private preferences.
class AppUpdateDownloads(val activity: Activity) {
  /**
   * Holds "id", which is -1 when nothing was started, and "version", the version that id belongs
   * to.
   */
  val preferences = activity.getSharedPreferences("app-update-download", Context.MODE_PRIVATE)
  val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

  fun startDownload(args: JSObject): JSONObject {
    val version = args.getString("version")
    // The version is checked before it is used in the download's file name and, later, in the
    // cache path.
    require(AppUpdatePolicy.versionPattern.matcher(version).matches()) { "Invalid update version" }
    val previous = preferences.getLong("id", -1L)
    // Only one download is tracked, so the earlier one is removed before the new one is enqueued.
    if (previous >= 0) downloadManager.remove(previous)
    val request = DownloadManager.Request(Uri.parse(args.getString("url")))
      .setDestinationInExternalFilesDir(activity, null, "update-$version.apk")
    val id = downloadManager.enqueue(request)
    // apply() writes in the background, but the new values are visible at once to later reads in
    // this process.
    preferences.edit().putLong("id", id).putString("version", version).apply()
    return JSONObject().put("id", id)
  }

  // Once successful, the APK is copied to the one place AppUpdateInstaller.verifyUpdate accepts.
  fun queryStatus(args: JSObject): JSONObject {
    val version = args.getString("version")
    val id = preferences.getLong("id", -1L)
    val result = JSONObject().put("status", "none")
    // Nothing recorded, or a download recorded for a different version, both give "none".
    if (id < 0 || preferences.getString("version", null) != version) return result
    downloadManager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
      if (!cursor.moveToFirst()) return result
      val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
      // STATUS_FAILED and any status not listed here both map to "failed".
      result.put("status", when (status) {
        DownloadManager.STATUS_PENDING -> "pending"
        DownloadManager.STATUS_RUNNING -> "running"
        DownloadManager.STATUS_PAUSED -> "paused"
        DownloadManager.STATUS_SUCCESSFUL -> "successful"
        else -> "failed"
      })
      result.put("downloaded", cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)))
      result.put("total", cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)))
      // The copy runs on every query that sees success, and each run overwrites the cached APK
      // with a fresh copy.
      if (status == DownloadManager.STATUS_SUCCESSFUL) {
        val apk = File(activity.cacheDir, "app-updates/$version/update.apk")
        apk.parentFile!!.mkdirs()
        val downloaded = Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)))
        // outputStream() truncates any earlier copy before the bytes are written.
        activity.contentResolver.openInputStream(downloaded)!!.use { input -> apk.outputStream().use { input.copyTo(it) } }
        result.put("path", apk.path)
      }
    }
    return result
  }
}
