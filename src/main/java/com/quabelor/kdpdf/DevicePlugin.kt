/*
 * Exposes Android device features to a Tauri web front end as commands: device identity, app
 * update download and install, a user-picked backup folder reached through the Storage Access
 * Framework, clipboard reads and writes, hand-offs to other apps, and hidden pages that check
 * layout and write PDFs. Each command reads its arguments from the Invoke and answers it exactly
 * once, by resolve or reject. Many failures are resolved with an "error" field instead of being
 * rejected. When a launched activity must report back, startActivityForResult names an
 * @ActivityCallback method, which then answers the same Invoke. The backup commands share
 * listChildren and queryDisplayName, and the print commands share the WebPrint views map keyed by
 * the id that printPageOpen returns.
 */
package com.quabelor.kdpdf

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PersistableBundle
import android.provider.DocumentsContract
import android.provider.Settings
import android.util.Base64
import android.util.Log

import androidx.activity.result.ActivityResult
import androidx.core.content.FileProvider

import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONObject

@TauriPlugin
class DevicePlugin(val activity: Activity) : Plugin(activity) {
  /**
   * Log tag used by the clipboard commands for their diagnostics.
   */
  val logTag = "kdpdf"

  /**
   * Resolves with the secure Android id and a readable device label; a null id becomes an empty
   * string.
   */
  @Command
  fun androidId(invoke: Invoke) {
    val id = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    val result = JSObject()
    result.put("id", id)
    var maker = Build.MANUFACTURER
    // Capitalizes only the first letter of the maker, so "abc" becomes "Abc"; the emptiness check
    // keeps maker[0] from throwing.
    if (maker.isNotEmpty()) {
      maker = maker[0].uppercase() + maker.substring(1)
    }
    val model = Build.MODEL
    // Drops the maker when the model already starts with it, ignoring case. Maker "Abc" with model
    // "ABC X1" gives "ABC X1", and with model "X1" gives "Abc X1". The label then reads "Abc X1 ·
    // Android " followed by the release string.
    val info = if (model.startsWith(maker, ignoreCase = true)) model else "$maker $model"
    result.put("info", "$info · Android ${Build.VERSION.RELEASE}")
    invoke.resolve(result)
  }

  /**
   * Both helpers are built once with the plugin. appUpdateDownloads also keeps the download id in
   * its preferences, which the clear command reads directly.
   */
  val appUpdateInstaller = AppUpdateInstaller(activity)
  val appUpdateDownloads = AppUpdateDownloads(activity)

  // Deletes the update download and its bookkeeping.
  @Command
  fun appUpdateDownloadClear(invoke: Invoke) {
    try {
      // -1 means no download id was stored, so only a real id is removed from the download
      // manager; after that every stored key is wiped.
      val previous = appUpdateDownloads.preferences.getLong("id", -1L)
      if (previous >= 0) appUpdateDownloads.downloadManager.remove(previous)
      appUpdateDownloads.preferences.edit().clear().apply()
      invoke.resolve()
    } catch (exception: Exception) {
      invoke.reject("Could not clear the update download: ${exception.message}")
    }
  }

  // Starts the background update download.
  @Command
  fun appUpdateDownloadStart(invoke: Invoke) {
    try {
      // The helper's JSON result is turned into text and rebuilt as a JSObject, so the front end
      // receives the helper's fields as they are.
      invoke.resolve(JSObject(appUpdateDownloads.startDownload(invoke.getArgs()).toString()))
    } catch (exception: Exception) {
      invoke.reject("Could not start the update download: ${exception.message}")
    }
  }

  // Reports the background update download's state.
  @Command
  fun appUpdateDownloadStatus(invoke: Invoke) {
    try {
      invoke.resolve(JSObject(appUpdateDownloads.queryStatus(invoke.getArgs()).toString()))
    } catch (exception: Exception) {
      invoke.reject("Could not read the update download: ${exception.message}")
    }
  }

  // Checks the update, asks Android to allow the install when unknown-source access is missing, then hands the APK to the installer.
  @Command
  fun installAppUpdate(invoke: Invoke) {
    // Verifying and staging the APK block, so run them off the calling thread.
    Thread {
      try {
        // verifyUpdate throws on an unusable update, which lands in the catch below. The file it
        // returns is the one later turned into the install intent.
        val file = appUpdateInstaller.verifyUpdate(invoke.getArgs())
        // From API 26 (O), installing needs the per-app unknown-sources grant. Below that level
        // the check is skipped and the installer opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
          !activity.packageManager.canRequestPackageInstalls()
        ) {
          val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${activity.packageName}"),
          )
          // The same Invoke waits until the user leaves Settings, and appUpdatePermissionReturned
          // then decides whether to continue. This thread ends here without answering.
          startActivityForResult(invoke, intent, "appUpdatePermissionReturned")
          return@Thread
        }
        val install = appUpdateInstaller.createInstallIntent(file)
        startActivityForResult(invoke, install, "appUpdateInstallerReturned")
      } catch (exception: Exception) {
        // Any failure, including one from verifyUpdate, rejects the call, so the front end always
        // gets an answer.
        invoke.reject("Could not install the update: ${exception.message}")
      }
    }.start()
  }

  // The installer has been answered: report whether the user confirmed the install.
  @ActivityCallback
  fun appUpdateInstallerReturned(invoke: Invoke, result: ActivityResult) {
    // Only RESULT_OK counts as installed; backing out or any other code reports "cancelled".
    val status = if (result.resultCode == Activity.RESULT_OK) "installed" else "cancelled"
    invoke.resolve(JSObject().put("status", status))
  }

  // After Android returns from Settings, confirm this access was granted before opening the installer.
  @ActivityCallback
  fun appUpdatePermissionReturned(invoke: Invoke, result: ActivityResult) {
    // The result code from Settings carries no answer, so the grant is checked again directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      !activity.packageManager.canRequestPackageInstalls()
    ) {
      invoke.resolve(JSObject().put("status", "permissionDenied"))
      return
    }
    // Re-runs the whole command. It verifies the update again, now finds the grant, and goes
    // straight to the installer.
    installAppUpdate(invoke)
  }

  /**
   * Answers pickBackupFolder. On success it keeps a persisted read and write grant, so the folder
   * stays reachable after restarts, and returns the folder's uri and display name. A cancelled
   * pick and a failed grant are both resolved, not rejected.
   */
  @ActivityCallback
  fun backupFolderPicked(invoke: Invoke, result: ActivityResult) {
    val response = JSObject()
    val uri = result.data?.data
    if (result.resultCode == Activity.RESULT_OK && uri != null) {
      try {
        // Taking the persistable grant relies on the picker intent having asked for
        // FLAG_GRANT_PERSISTABLE_URI_PERMISSION. If the call throws, the "error" field is set
        // instead of "uri".
        activity.contentResolver.takePersistableUriPermission(
          uri,
          Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        response.put("uri", uri.toString())
        // The name is null when the provider cannot report it.
        response.put("name", queryDisplayName(uri))
      } catch (exception: Exception) {
        response.put("error", "Could not keep access to that folder: ${exception.message}")
      }
    } else {
      response.put("cancelled", true)
    }
    invoke.resolve(response)
  }

  // The folder is usable only while a persisted write grant exists and its name can still be read.
  @Command
  fun backupFolderCheck(invoke: Invoke) {
    val result = JSObject()
    try {
      // A missing or unparseable uri argument lands in the catch, giving ok false and no name.
      val tree = Uri.parse(invoke.getArgs().getString("uri"))
      // The grant must match the tree uri exactly and include write access. A read-only grant, or
      // a grant for another folder, gives ok false.
      val granted = activity.contentResolver.persistedUriPermissions.any {
        it.uri == tree && it.isWritePermission
      }
      // A readable name shows that the folder still exists and that the grant still works.
      result.put("ok", granted && queryDisplayName(tree) != null)
      result.put("name", queryDisplayName(tree) ?: "")
    } catch (_: Exception) {
      result.put("ok", false)
    }
    invoke.resolve(result)
  }

  // One entry of the backup folder: document-tree bookkeeping, no file contents.
  data class Child(val name: String, val uri: Uri, val modified: Long, val size: Long)

  // The folder's direct children as (name, uri, modified, size) rows.
  fun listChildren(tree: Uri): ArrayList<Child> {
    /**
     * Lists the child documents of the tree's own root document, so only direct children appear
     * and subfolder contents are never included.
     */
    val root = DocumentsContract.buildChildDocumentsUriUsingTree(
      tree,
      DocumentsContract.getTreeDocumentId(tree),
    )
    /**
     * The column order here fixes the cursor indexes 0 to 3 that are read below.
     */
    val projection = arrayOf(
      DocumentsContract.Document.COLUMN_DOCUMENT_ID,
      DocumentsContract.Document.COLUMN_DISPLAY_NAME,
      DocumentsContract.Document.COLUMN_LAST_MODIFIED,
      DocumentsContract.Document.COLUMN_SIZE,
    )
    val children = arrayListOf<Child>()
    /**
     * When the provider returns a null cursor, the result is an empty list rather than an error.
     */
    activity.contentResolver.query(root, projection, null, null, null)?.use { cursor ->
      while (cursor.moveToNext()) {
        val documentId = cursor.getString(0)
        // Rows without a display name are skipped, because every caller matches children by name.
        val name = cursor.getString(1) ?: continue
        val uri = DocumentsContract.buildDocumentUriUsingTree(tree, documentId)
        // A missing modified time or size becomes 0 instead of dropping the row.
        val modified = if (cursor.isNull(2)) 0L else cursor.getLong(2)
        val size = if (cursor.isNull(3)) 0L else cursor.getLong(3)
        children.add(Child(name, uri, modified, size))
      }
    }
    return children
  }

  // Lists the files in the picked backup folder.
  @Command
  fun backupList(invoke: Invoke) {
    val result = JSObject()
    try {
      val tree =
        Uri.parse(invoke.getArgs().getString("uri"))
      val files = JSONArray()
      // Each file is reported by name, last-modified time in milliseconds and size in bytes; the
      // document uri stays on this side.
      for (child in listChildren(tree)) {
        val file = JSONObject()
        file.put("name", child.name)
        file.put("modified", child.modified)
        file.put("size", child.size)
        files.put(file)
      }
      result.put("files", files)
    } catch (exception: Exception) {
      // On failure the result carries an "error" field and no "files" key.
      result.put("error", "Reading the backup folder failed: ${exception.message}")
    }
    invoke.resolve(result)
  }

  /**
   * Opens the system folder picker; the answer goes to backupFolderPicked with this Invoke.
   */
  @Command
  fun pickBackupFolder(invoke: Invoke) {
    val picker = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
      // The read, write and persistable flags let backupFolderPicked keep long-lived access. The
      // prefix flag extends the grant to documents under the picked tree.
      addFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION or
          Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
          Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
          Intent.FLAG_GRANT_PREFIX_URI_PERMISSION,
      )
    }
    startActivityForResult(invoke, picker, "backupFolderPicked")
  }

  // Only the local helper page may be handed to the publishing browser.
  @Command
  fun openPublishingBrowser(invoke: Invoke) {
    // A missing url becomes an empty string, which fails the checks below.
    val uri = Uri.parse(invoke.getArgs().optString("url", ""))
    if (uri.scheme != "http" || uri.host != "127.0.0.1" || uri.path != "/kdp-helper/") {
      invoke.reject("Invalid publishing handoff")
      return
    }
    // The activity is started on the UI thread, and the Invoke is answered there once the start
    // call returns or throws.
    activity.runOnUiThread {
      try {
        val intent = Intent(activity, PublishingBrowserActivity::class.java).apply {
          data = uri
        }
        activity.startActivity(intent)
        invoke.resolve(JSObject())
      } catch (_: Exception) {
        invoke.reject("The publishing page could not open")
      }
    }
  }

  @Command
  fun shareTextWithGemini(invoke: Invoke) {
    // Missing text becomes an empty string and is still sent.
    val text = invoke.getArgs().optString("text", "")
    activity.runOnUiThread {
      try {
        // Targets an explicit text-processing component and marks the text read-only, so no edited
        // text comes back. If that component is absent, startActivity throws and the call is
        // rejected.
        val intent = Intent(Intent.ACTION_PROCESS_TEXT).apply {
          setClassName("com.google.android.apps.bard", "com.google.android.apps.bard.GeminiProcessTextActivity")
          type = "text/plain"
          putExtra(Intent.EXTRA_PROCESS_TEXT, text)
          putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true)
          // Keeps the opened screen out of the back stack and the recents list.
          addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        }
        activity.startActivity(intent)
        invoke.resolve(JSObject().put("status", "prompted"))
      } catch (_: Exception) {
        invoke.reject("Gemini is not installed")
      }
    }
  }

  @Command
  fun openPromptline(invoke: Invoke) {
    // The job id is passed on as an extra; a missing one is sent as an empty string.
    val jobId = invoke.getArgs().optString("jobId", "")
    activity.runOnUiThread {
      try {
        val intent = Intent(activity, PromptlineActivity::class.java).apply {
          putExtra("jobId", jobId)
        }
        activity.startActivity(intent)
        invoke.resolve(JSObject().put("status", "opened"))
      } catch (_: Exception) {
        invoke.reject("The prompt page could not open")
      }
    }
  }

  /**
   * Resolves with the first non-empty clipboard item's bytes as Base64, or with an "error" field;
   * it never rejects.
   */
  @Command
  fun clipboardImage(invoke: Invoke) {
    val context = activity
    val result = JSObject()
    try {
      val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      val clip = clipboard.primaryClip
      var bytes: ByteArray? = null
      val tag = logTag
      if (clip == null) {
        Log.i(tag, "clipboard: no primary clip")
      } else {
        val header = "clipboard: ${clip.itemCount} item(s), types "
        val description = clip.description
        // Logs every MIME type the clip declares, which helps diagnose what other apps put on the
        // clipboard.
        val types = (0 until description.mimeTypeCount).map { description.getMimeType(it) }
        Log.i(tag, header + types.joinToString(","))
        val itemCount = clip.itemCount
        for (index in 0 until itemCount) {
          val item = clip.getItemAt(index)
          val uri = item.uri
          Log.i(
            tag,
            "clipboard item $index: uri=$uri text=${item.text?.length ?: 0} chars" +
              " html=${item.htmlText != null} intent=${item.intent != null}",
          )
          // Only items with a content uri can hold image bytes, so items without one are passed
          // over.
          if (uri == null) continue
          // A stream that cannot be opened counts as no bytes for this item, and the loop moves on
          // to the next one.
          bytes = try {
            context.contentResolver.openInputStream(uri)?.use { input -> input.readBytes() }
          } catch (exception: Exception) {
            Log.w(tag, "clipboard item $index: cannot open $uri", exception)
            null
          }
          Log.i(tag, "clipboard item $index: ${bytes?.size ?: -1} bytes")
          // Stops at the first item that yields at least one byte, so later items are never read.
          if (bytes != null && bytes.isNotEmpty()) break
        }
      }
      if (bytes != null && bytes.isNotEmpty()) {
        // NO_WRAP keeps the Base64 on a single line, with no line breaks inserted.
        result.put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
      } else {
        result.put(
          "error",
          "The clipboard has no picture — copy an image (not a file), then press Paste picture again",
        )
      }
    } catch (exception: Exception) {
      result.put("error", "Reading the clipboard failed: ${exception.message}")
    }
    invoke.resolve(result)
  }

  @Command
  fun clipboardText(invoke: Invoke) {
    val context = activity
    val result = JSObject()
    try {
      val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      val clip = clipboard.primaryClip
      var text: CharSequence? = null
      if (clip != null) {
        for (index in 0 until clip.itemCount) {
          // coerceToText also turns uri and intent items into text. The first item whose text is
          // not blank wins, and blank items are passed over.
          text = clip.getItemAt(index).coerceToText(context)
          if (!text.isNullOrBlank()) break
        }
      }
      if (!text.isNullOrBlank()) {
        result.put("text", text.toString())
      } else {
        // Null, empty and whitespace-only text all give this error.
        result.put("error", "The clipboard has no text")
      }
    } catch (exception: Exception) {
      result.put("error", "Reading the clipboard failed: ${exception.message}")
    }
    invoke.resolve(result)
  }

  /**
   * Puts the skill files built from the request on the clipboard as content uris from the app's
   * FileProvider, then resolves with the first file's name.
   */
  @Command
  fun copyFileToClipboard(invoke: Invoke) {
    val result = JSObject()
    try {
      val files = buildSkillFiles(invoke.getArgs())
      val context = activity
      // The authority must match the provider declared for this package; a file outside that
      // provider's configured paths makes getUriForFile throw.
      val uris = files.map { file -> FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file) }
      val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      // buildSkillFiles either throws or returns at least one file, so first() always has an item;
      // any further uris become extra clip items.
      val clipData = ClipData.newUri(context.contentResolver, "KDP skill files", uris.first())
      for (uri in uris.drop(1)) {
        clipData.addItem(ClipData.Item(uri))
      }
      val extras = PersistableBundle()
      // Sets the sensitivity extra to false in the clip description, so the clip is not flagged as
      // sensitive content.
      extras.putBoolean("android.content.extra.IS_SENSITIVE", false)
      clipData.description.extras = extras
      clipboard.setPrimaryClip(clipData)
      // The system clipboard UI reads the files through the "android" package.
      for (uri in uris) {
        context.grantUriPermission("android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      result.put("name", files.first().name)
    } catch (exception: Exception) {
      // Logs the stack trace before resolving with the message.
      Log.w(logTag, "copyFileToClipboard failed", exception)
      result.put("error", "Copying the file failed: ${exception.message}")
    }
    invoke.resolve(result)
  }

  /**
   * Decodes the Base64 image, writes it to a new cache file and puts that file's FileProvider uri
   * on the clipboard. Success resolves with an empty object.
   */
  @Command
  fun copyImageToClipboard(invoke: Invoke) {
    val context = activity
    val result = JSObject()
    try {
      val bytes = Base64.decode(invoke.getArgs().getString("base64"), Base64.DEFAULT)
      val dir = File(context.cacheDir, "clipboard-images")
      dir.mkdirs()
      // createTempFile gives every copy a unique name starting with "page-" and ending in ".png",
      // so earlier clipboard images are not overwritten.
      val file = File.createTempFile("page-", ".png", dir)
      file.writeBytes(bytes)
      val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
      val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      clipboard.setPrimaryClip(ClipData.newUri(context.contentResolver, "Page image", uri))
    } catch (exception: Exception) {
      result.put("error", "Copying the image failed: ${exception.message}")
    }
    invoke.resolve(result)
  }

  /**
   * Shares the skill files with the ChatGPT or Gemini app through a send intent. Only an app value
   * of "gemini" picks Gemini; any other value falls back to ChatGPT.
   */
  @Command
  fun shareSkillWithChatGpt(invoke: Invoke) {
    try {
      val request = invoke.getArgs()
      val requestedApp = request.optString("app", "chatgpt")
      val files = buildSkillFiles(request)
      val context = activity
      val uris = files.map { file -> FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file) }
      // The clip data carries the same uris as the stream extra, so the read grant added below
      // covers every attached file.
      val clipData = ClipData.newUri(context.contentResolver, "KDP skill files", uris.first()).also { clip ->
        uris.drop(1).forEach { uri -> clip.addItem(ClipData.Item(uri)) }
      }
      val (packageName, appName) =
        if (requestedApp == "gemini") "com.google.android.apps.bard" to "Gemini"
        else "com.openai.chatgpt" to "ChatGPT"
      val intent = Intent(if (uris.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND).apply {
        type = when {
          uris.size > 1 -> "*/*"
          requestedApp == "gemini" -> "text/plain"
          else -> "text/markdown"
        }
        if (uris.size > 1) {
          putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        } else {
          putExtra(Intent.EXTRA_STREAM, uris.first())
        }
        putExtra(Intent.EXTRA_TITLE, "KDPify skill")
        this.clipData = clipData
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      // The package is set and the activity started on the UI thread. When the target app is
      // missing, the start throws and the call is rejected with the app's name.
      context.runOnUiThread {
        try {
          intent.setPackage(packageName)
          context.startActivity(intent)
          invoke.resolve(JSObject().put("status", "shared"))
        } catch (_: Exception) {
          invoke.reject("$appName is not installed")
        }
      }
    } catch (exception: Exception) {
      // Failures while preparing the files resolve with an "error" field, unlike the missing-app
      // case, which rejects.
      invoke.resolve(JSObject().put("error", "Preparing the skill failed: ${exception.message}"))
    }
  }

  /**
   * Writes the requested skill texts into a new folder under the cache and returns the files; it
   * always returns at least one file or throws IllegalArgumentException. A request either holds a
   * "files" array of name and text pairs, or one skill text with an optional category reference
   * and plan schema.
   */
  fun buildSkillFiles(request: JSObject): ArrayList<File> {
    val attachments = request.optJSONArray("files")
    val context = activity
    if (attachments != null) {
      // An empty array is refused here instead of falling through to the single-skill path.
      if (attachments.length() <= 0) throw IllegalArgumentException("There were no skill files")
      val names = mutableSetOf<String>()
      val files = ArrayList<Pair<String, String>>()
      for (index in 0 until attachments.length()) {
        val item = attachments.getJSONObject(index)
        val name = item.getString("name")
        // A name must start with a letter, digit or underscore, use only letters, digits, dots,
        // underscores and dashes, and must not end in a dot. "notes.md" passes, while ".hidden",
        // "a b.md" and "notes." fail. Slashes cannot pass, so every file stays inside the bundle
        // folder.
        if (!Pattern.compile("[A-Za-z0-9_][A-Za-z0-9._-]*").matcher(name).matches() ||
          (name.isNotEmpty() && name[name.lastIndex] == '.')
        ) {
          throw IllegalArgumentException("Invalid attachment name")
        }
        // The duplicate check ignores case, so "Skill.md" and "skill.md" in one request are
        // refused together.
        if (!names.add(name.lowercase())) {
          throw IllegalArgumentException("Attachments need separate names")
        }
        val text = item.getString("text")
        if (text.isBlank()) throw IllegalArgumentException("Empty attachment")
        files += name to text
      }
      // Each call gets its own random folder, which keeps bundles from separate shares apart. All
      // names and texts are checked before anything is written.
      val dir = File(context.cacheDir, "skill-bundles/${UUID.randomUUID()}")
      if (!dir.mkdirs()) throw IllegalArgumentException("Could not prepare skill files")
      return files.map { (name, text) -> File(dir, name).apply { writeText(text, Charsets.UTF_8) } }
        .toCollection(ArrayList())
    }

    // Each disallowed character becomes "-", then leading and trailing dots and dashes are cut.
    // "My skill!.md" becomes "My-skill-.md". "!!!" becomes "---", which trims to empty and falls
    // back to "kdp-studio-skill.md".
    val rawName = request.optString("name", "kdp-studio-skill.md")
    val safeName = Pattern.compile("[^A-Za-z0-9._-]")
      .matcher(rawName)
      .replaceAll("-")
      .trim { it == '.' || it == '-' }
      .ifEmpty { "kdp-studio-skill.md" }
    val skill = request.optString("text", "")
    if (skill.isBlank()) throw IllegalArgumentException("There was nothing to share")
    // A JSON null is read as empty here, because optString would return the text "null" for it.
    val categoryReference = if (request.isNull("categoryReference")) {
      ""
    } else {
      request.optString("categoryReference", "")
    }
    val planSchema = if (request.isNull("planSchema")) "" else request.optString("planSchema", "")
    // The extra files have fixed names, so a skill with the same sanitized name would be
    // overwritten by them; these checks refuse that case.
    if (categoryReference.isNotBlank() && safeName == "kdp-categories-paperback.json") {
      throw IllegalArgumentException("The skill and category reference need separate names")
    }
    if (planSchema.isNotBlank() && safeName == "book-plan.schema.json") {
      throw IllegalArgumentException("The skill and schema need separate names")
    }
    val dir = File(context.cacheDir, "skill-bundles/${UUID.randomUUID()}")
    if (!dir.mkdirs()) throw IllegalArgumentException("Could not prepare skill files")
    // The skill file always comes first in the list, which is the name copyFileToClipboard
    // reports.
    val skillFile = File(dir, safeName).apply { writeText(skill, Charsets.UTF_8) }
    val files = arrayListOf(skillFile)
    if (categoryReference.isNotBlank()) {
      files.add(File(dir, "kdp-categories-paperback.json").apply {
        writeText(categoryReference, Charsets.UTF_8)
      })
    }
    if (planSchema.isNotBlank()) {
      files.add(File(dir, "book-plan.schema.json").apply {
        writeText(planSchema, Charsets.UTF_8)
      })
    }
    return files
  }

  // Streams one backup file out of the picked folder to a local path.
  @Command
  fun backupFetch(invoke: Invoke) {
    val result = JSObject()
    try {
      val request = invoke.getArgs()
      val tree =
        Uri.parse(request.getString("uri"))
      val name = request.getString("name")
      val destination = File(request.getString("path"))
      // Looks the file up by exact display name among the folder's direct children, and copies the
      // first match.
      val target = listChildren(tree).firstOrNull { it.name == name }
        ?: throw IllegalStateException("$name is not in the backup folder any more")
      // Missing parent folders of the destination are created first; FileOutputStream replaces any
      // existing file there.
      destination.parentFile?.mkdirs()
      // A null stream from the provider becomes an error and, like any other failure, is resolved
      // as an "error" field.
      activity.contentResolver.openInputStream(target.uri)?.use { input ->
        FileOutputStream(destination).use { output -> input.copyTo(output) }
      } ?: throw IllegalArgumentException("cannot read $name")
    } catch (exception: Exception) {
      result.put("error", "Reading the backup failed: ${exception.message}")
    }
    invoke.resolve(result)
  }

  @Command
  fun backupDelete(invoke: Invoke) {
    val result = JSObject()
    try {
      val request = invoke.getArgs()
      val tree =
        Uri.parse(request.getString("uri"))
      val name = request.getString("name")
      // Deletes every child with that exact name. When none match, the call succeeds with an empty
      // result.
      for (child in listChildren(tree).filter { it.name == name }) {
        DocumentsContract.deleteDocument(activity.contentResolver, child.uri)
      }
    } catch (exception: Exception) {
      result.put("error", "Deleting the old backup failed: ${exception.message}")
    }
    invoke.resolve(result)
  }

  /**
   * Returns the display name of the tree's root document, or null when the uri is not a tree, the
   * grant is gone or the provider returns no row.
   */
  fun queryDisplayName(tree: Uri): String? {
    return try {
      val root = DocumentsContract.buildDocumentUriUsingTree(
        tree,
        DocumentsContract.getTreeDocumentId(tree),
      )
      activity.contentResolver.query(root, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    } catch (_: Exception) {
      null
    }
  }

  // Writes into a `.part` sibling first and replaces the old file only once the copy is complete.
  @Command
  fun backupPut(invoke: Invoke) {
    val result = JSObject()
    try {
      val request = invoke.getArgs()
      val tree =
        Uri.parse(request.getString("uri"))
      val name = request.getString("name")
      val source = File(request.getString("path"))
      val resolver = activity.contentResolver
      val folder = DocumentsContract.buildDocumentUriUsingTree(
        tree,
        DocumentsContract.getTreeDocumentId(tree),
      )
      // The temporary file takes the target's name plus ".part", so "books.zip" is first written
      // as "books.zip.part".
      val partName = "$name.part"
      // A part file left by an earlier failed write is removed first, so createDocument gets a
      // free name.
      listChildren(tree).filter { it.name == partName }.forEach {
        DocumentsContract.deleteDocument(resolver, it.uri)
      }
      val part = DocumentsContract.createDocument(
        resolver,
        folder,
        "application/octet-stream",
        partName,
      ) ?: throw IllegalStateException("the folder refused a new file")
      // Mode "wt" opens the new document for writing and truncates it.
      val output = resolver.openOutputStream(part, "wt")
        ?: throw IllegalArgumentException("cannot write into the folder")
      output.use { stream ->
        FileInputStream(source).use { input -> input.copyTo(stream) }
      }
      // Old copies are deleted only after the new data is fully written. A failure before this
      // point leaves the previous backup in place.
      listChildren(tree).filter { it.name == name }.forEach {
        DocumentsContract.deleteDocument(resolver, it.uri)
      }
      // Renaming the finished part is the last step, and a null answer from the provider becomes
      // an error.
      DocumentsContract.renameDocument(resolver, part, name)
        ?: throw IllegalStateException("could not rename the finished backup")
    } catch (exception: Exception) {
      result.put("error", "Writing the backup failed: ${exception.message}")
    }
    invoke.resolve(result)
  }

  // Hidden WebViews used for layout checks and PDF output, keyed by the id printPageOpen hands back.
  val webPrint = WebPrint(activity)

  /**
   * Runs a JavaScript expression in an open print page and resolves with its JSON-encoded outcome,
   * or rejects.
   */
  @Command
  fun printPageEval(invoke: Invoke) {
    val request = invoke.getArgs()
    val id = request.getString("id")
    val script = request.getString("script")
    val deliver = { json: String?, error: String? ->
      if (json != null) invoke.resolve(JSObject().put("json", json)) else invoke.reject(error ?: "The layout check failed")
      Unit
    }
    val view = webPrint.views[id]
    if (view == null) {
      deliver(null, "The print page is closed")
    } else {
      val key = UUID.randomUUID().toString()
      // The key is "__kdpEval_" followed by the random UUID's 32 hex digits without dashes, so
      // evaluations running at the same time on one page use separate globals.
      val result = "__kdpEval_${key.replace("-", "")}"
      // Runs the script in the page and stores its JSON-encoded outcome under a one-off window key.
      val wrapped = "(function(){window.$result=undefined;" +
        "Promise.resolve().then(function(){return ($script);})" +
        ".then(function(v){window.$result=JSON.stringify({ok:v===undefined?null:v});}," +
        "function(e){window.$result=JSON.stringify({error:String(e&&e.stack||e)});});})();"
      // WebView work runs on webPrint's handler. runScript gets the page, the wrapped script, the
      // result key, the deliver callback and the id. The wrapper awaits promises, turns undefined
      // into {"ok":null}, and turns a thrown error into {"error": stack or message}.
      webPrint.handler.post { webPrint.runScript(view, wrapped, result, deliver, id) }
    }
  }

  // Opens the print document in a hidden page; only files inside the print folder are accepted.
  @Command
  fun printPageOpen(invoke: Invoke) {
    val request = invoke.getArgs()
    val document = request.getString("path")
    val widthIn = request.getDouble("widthIn")
    val heightIn = request.getDouble("heightIn")
    val deliver = { id: String?, error: String? ->
      if (id != null) invoke.resolve(JSObject().put("id", id)) else invoke.reject(error ?: "Could not open the print page")
      Unit
    }
    // canonicalFile resolves ".", ".." and links before the check, so a path like
    // "layout-print/../other.html" is tested where it really points.
    val file = File(document).canonicalFile
    val folder = File(webPrint.context.cacheDir, "layout-print")
    // The folder is created first, so its canonical path exists to compare against.
    folder.mkdirs()
    // Only a regular file directly inside the print folder passes; files in its subfolders are
    // refused.
    if (file.parentFile == folder.canonicalFile && file.isFile) {
      val url = Uri.fromFile(file).toString()
      // openPage delivers either the new page id or an error message.
      webPrint.handler.post { webPrint.openPage(widthIn, heightIn, url, deliver) }
    } else {
      deliver(null, "The print document is not in the print folder")
    }
  }

  @Command
  fun printPagePdf(invoke: Invoke) {
    val request = invoke.getArgs()
    val id = request.getString("id")
    val out = request.getString("out")
    val widthIn = request.getDouble("widthIn")
    val heightIn = request.getDouble("heightIn")
    val deliver = { error: String? ->
      if (error == null) invoke.resolve() else invoke.reject(error)
      Unit
    }
    // An unknown or closed id is answered at once, without posting to the handler.
    val view = webPrint.views[id]
    if (view == null) {
      deliver("The print page is closed")
    } else {
      val file = File(out)
      // deliver resolves when the error is null and rejects with the message otherwise.
      webPrint.handler.post { webPrint.writePdf(file, widthIn, heightIn, view, deliver) }
    }
  }

  @Command
  fun printPageClose(invoke: Invoke) {
    val id = invoke.getArgs().getString("id")
    // The id is removed from the map at once, so later commands see the page as closed, and the
    // view is destroyed on the handler thread. An unknown id still resolves.
    webPrint.views.remove(id)?.let { view -> webPrint.handler.post { view.destroy() } }
    invoke.resolve()
  }

  @Command
  fun printWorkDir(invoke: Invoke) {
    try {
      // Returns the one folder printPageOpen accepts documents from, creating it when missing.
      invoke.resolve(JSObject().put("path", File(webPrint.context.cacheDir, "layout-print").also { it.mkdirs() }.absolutePath))
    } catch (exception: Exception) {
      invoke.reject("Could not prepare the print folder: ${exception.message}")
    }
  }
}
