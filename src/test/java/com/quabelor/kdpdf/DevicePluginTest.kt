/*
 * Tests DevicePlugin's commands against a real MainActivity, with FolderDocuments registered under
 * the "test.documents" authority as the storage provider for backups. Each command runs through
 * run, which drains the main looper before the Invoke's resolved or rejected value is read. The
 * tests cover the device id and description, picking and checking the backup folder, listing,
 * fetching, putting and deleting backups, reading and writing clipboard text and images, sharing
 * skills or text with ChatGPT and Gemini, and the naming rules in buildSkillFiles.
 */
package com.quabelor.kdpdf

import android.Manifest.permission.MANAGE_DOCUMENTS
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.Settings
import android.util.Base64
import androidx.core.content.FileProvider
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import java.io.File

// FileProvider keeps each authority's roots in a static cache, while Robolectric gives every test a
// new cache folder.
fun forgetFileProviderRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

/**
 * ResolverQueryDocuments turns the resolver's older query form into the Bundle form, so that
 * FolderDocuments can answer it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ResolverQueryDocuments::class])
class DevicePluginTest {
  // Kotlin runs initializers in declaration order, so FileProvider's cache is cleared before the
  // activity below is built.
  init {
    forgetFileProviderRoots()
  }

  // @get:Rule puts the annotation on the getter, because JUnit reads rules only from public fields
  // or methods.
  @get:Rule val temporary = TemporaryFolder()
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val plugin = DevicePlugin(activity)
  private val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
  // The tree's document id "root" is what FolderDocuments maps to the backup folder itself.
  private val tree = DocumentsContract.buildTreeDocumentUri("test.documents", "root")

  // Creates an Invoke with the arguments, runs the command, then drains the main looper so that
  // replies posted from callbacks arrive. Returns the Invoke so the test can read its outcome.
  private fun run(command: (Invoke) -> Unit, args: JSObject = JSObject()) = Invoke(args).also {
    command(it)
    shadowOf(Looper.getMainLooper()).idle()
  }

  // The folder is set before the provider is created, because FolderDocuments reads it from its
  // companion object. grantUriPermissions lets the tests take and release persistable grants on
  // the tree.
  private fun folder(): File {
    FolderDocuments.folder = temporary.newFolder("Backups")
    Robolectric.buildContentProvider(FolderDocuments::class.java).create(ProviderInfo().apply {
      authority = "test.documents"
      exported = true
      grantUriPermissions = true
      readPermission = MANAGE_DOCUMENTS
      writePermission = MANAGE_DOCUMENTS
    })
    return FolderDocuments.folder
  }

  // Builds backup arguments with the tree URI, the backup name and any extra key-value pairs.
  private fun backup(name: String, vararg more: Pair<String, Any>) = JSObject().put("uri", tree.toString()).put("name", name)
    .apply { more.forEach { (key, value) -> put(key, value) } }

  @Test
  fun androidId() {
    Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "5f2a9c")
    ShadowBuild.setManufacturer("google")
    ShadowBuild.setModel("Pixel 8")
    val result = run(plugin::androidId).resolved!!
    assertEquals("5f2a9c", result.getString("id"))
    // The expected info shows the manufacturer capitalised, "google" becoming "Google", followed
    // by the model and the Android release.
    assertEquals("Google Pixel 8 · Android ${Build.VERSION.RELEASE}", result.getString("info"))
  }

  @Test
  fun pickBackupFolder() {
    folder()
    // Two rounds against the picker: a cancelled one answers {"cancelled":true}, and an accepted
    // one answers the tree URI with the root's display name.
    for ((answer, expected) in listOf(Activity.RESULT_CANCELED to "{\"cancelled\":true}", Activity.RESULT_OK to "{\"uri\":\"$tree\",\"name\":\"Backups\"}")) {
      val invoke = run(plugin::pickBackupFolder)
      val picker = shadowOf(activity).nextStartedActivityForResult.intent
      assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
      shadowOf(activity).receiveResult(picker, answer, Intent().setData(tree))
      assertEquals(JSONObject(expected).toString(), invoke.resolved.toString())
    }
    // Exactly one persisted grant exists: the cancelled round took none, and the accepted round
    // took both read and write.
    val grant = activity.contentResolver.persistedUriPermissions.single()
    assertTrue(grant.uri == tree && grant.isReadPermission && grant.isWritePermission)
  }

  @Test
  fun backupFolderCheck() {
    folder()
    val args = JSObject().put("uri", tree.toString())
    activity.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    assertEquals("{\"ok\":true,\"name\":\"Backups\"}", run(plugin::backupFolderCheck, args).resolved.toString())
    activity.contentResolver.releasePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    // Once the grant is released, the same folder check answers ok false.
    assertFalse(run(plugin::backupFolderCheck, args).resolved!!.getBoolean("ok"))
  }

  @Test
  fun backupList() {
    val dir = folder()
    // Files of 5 bytes and 1 byte with distinct modification times, so the expected entries show
    // size and time in milliseconds, in name order.
    File(dir, "a.kdpbackup").apply { writeText("12345"); setLastModified(1_700_000_000_000) }
    File(dir, "b.kdpbackup").apply { writeText("1"); setLastModified(1_800_000_000_000) }
    val files = run(plugin::backupList, JSObject().put("uri", tree.toString())).resolved!!.getJSONArray("files")
    assertEquals(JSONArray("[{\"name\":\"a.kdpbackup\",\"modified\":1700000000000,\"size\":5},{\"name\":\"b.kdpbackup\",\"modified\":1800000000000,\"size\":1}]").toString(), files.toString())
  }

  @Test
  fun backupFetch() {
    File(folder(), "a.kdpbackup").writeText("backup bytes")
    val local = File(temporary.root, "restore/a.kdpbackup")
    // The restore folder does not exist before this call, so a successful fetch has to create it.
    assertEquals("{}", run(plugin::backupFetch, backup("a.kdpbackup", "path" to local.path)).resolved.toString())
    assertEquals("backup bytes", local.readText())
    // A missing backup is resolved with an error field, not rejected.
    val missing = run(plugin::backupFetch, backup("b.kdpbackup", "path" to local.path)).resolved!!
    assertEquals("Reading the backup failed: b.kdpbackup is not in the backup folder any more", missing.getString("error"))
  }

  @Test
  fun backupPut() {
    val dir = folder()
    val local = temporary.newFile("local.kdpbackup")
    // Putting to the same name twice keeps exactly one file and replaces its content each time.
    for (text in listOf("first", "second")) {
      local.writeText(text)
      assertEquals("{}", run(plugin::backupPut, backup("a.kdpbackup", "path" to local.path)).resolved.toString())
      assertEquals(listOf("a.kdpbackup"), dir.list()!!.toList())
      assertEquals(text, File(dir, "a.kdpbackup").readText())
    }
  }

  @Test
  fun backupDelete() {
    val dir = folder()
    File(dir, "a.kdpbackup").writeText("old")
    File(dir, "b.kdpbackup").writeText("new")
    assertEquals("{}", run(plugin::backupDelete, backup("a.kdpbackup")).resolved.toString())
    // Deleting by name removes only that backup.
    assertEquals(listOf("b.kdpbackup"), dir.list()!!.toList())
  }

  @Test
  fun clipboardImage() {
    // The expected Base64 text below is these four bytes encoded.
    val png = File(activity.cacheDir, "copied.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71)) }
    clipboard.setPrimaryClip(ClipData.newUri(activity.contentResolver, "image", Uri.fromFile(png)))
    assertEquals("iVBORw==", run(plugin::clipboardImage).resolved!!.getString("base64"))
    clipboard.setPrimaryClip(ClipData.newPlainText("text", "words"))
    // A plain-text clip is answered with an error, not rejected.
    assertTrue(run(plugin::clipboardImage).resolved!!.getString("error").startsWith("The clipboard has no picture"))
  }

  @Test
  fun clipboardText() {
    assertEquals("The clipboard has no text", run(plugin::clipboardText).resolved!!.getString("error"))
    // The first item is only spaces, so it is skipped and the second item's text is returned.
    clipboard.setPrimaryClip(ClipData.newPlainText("text", "  ").apply { addItem(ClipData.Item("Chapter one")) })
    assertEquals("Chapter one", run(plugin::clipboardText).resolved!!.getString("text"))
  }

  // A skill with a space in its name and the two attached references, shared by the clipboard and
  // share tests.
  private val skill = JSObject().put("name", "my skill.md").put("text", "# Skill")
    .put("categoryReference", "[\"Fiction\"]").put("planSchema", "{\"type\":\"object\"}")

  private fun Uri.text() = activity.contentResolver.openInputStream(this)!!.use { it.readBytes().decodeToString() }

  @Test
  fun copyFileToClipboard() {
    // The space in "my skill.md" comes back as a dash.
    assertEquals("my-skill.md", run(plugin::copyFileToClipboard, skill).resolved!!.getString("name"))
    val clip = clipboard.primaryClip!!
    val uris = (0 until clip.itemCount).map { clip.getItemAt(it).uri }
    assertTrue(uris.all { it.authority == "com.quabelor.kdpdf.fileprovider" })
    // One clip item per file, in order: the skill text, the category reference, then the plan
    // schema.
    assertEquals(listOf("# Skill", "[\"Fiction\"]", "{\"type\":\"object\"}"), uris.map { it.text() })
  }

  @Test
  fun shareSkillWithChatGptOrGemini() {
    // With no "app" argument, the share goes to ChatGPT as one SEND_MULTIPLE carrying all three
    // files.
    assertEquals("shared", run(plugin::shareSkillWithChatGpt, skill).resolved!!.getString("status"))
    val several = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_SEND_MULTIPLE to "com.openai.chatgpt", several.action to several.`package`)
    assertEquals(3, several.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)
    // For Gemini, a bare text share becomes a single text/plain SEND whose stream holds the text.
    run(plugin::shareSkillWithChatGpt, JSObject().put("app", "gemini").put("text", "# Skill"))
    val one = shadowOf(activity).nextStartedActivity
    assertEquals(listOf(Intent.ACTION_SEND, "com.google.android.apps.bard", "text/plain"), listOf(one.action, one.`package`, one.type))
    assertEquals("# Skill", one.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.text())
  }

  @Test
  fun buildSkillFilesRules() {
    // Calls buildSkillFiles directly and compares the message of the exception it throws.
    fun rejects(message: String, request: String) = assertEquals(message,
      runCatching { plugin.buildSkillFiles(JSObject(request)) }.exceptionOrNull()!!.message)
    rejects("There were no skill files", "{\"files\":[]}")
    // Names containing a path separator, or ending in a dot as on the next line, are refused.
    rejects("Invalid attachment name", "{\"files\":[{\"name\":\"../a.md\",\"text\":\"x\"}]}")
    rejects("Invalid attachment name", "{\"files\":[{\"name\":\"a.\",\"text\":\"x\"}]}")
    // The names A.md and a.md clash, so names are compared without regard to case.
    rejects("Attachments need separate names", "{\"files\":[{\"name\":\"A.md\",\"text\":\"x\"},{\"name\":\"a.md\",\"text\":\"y\"}]}")
    rejects("Empty attachment", "{\"files\":[{\"name\":\"a.md\",\"text\":\" \"}]}")
    rejects("There was nothing to share", "{\"text\":\" \"}")
    // A skill may not take the reserved name used for an attached category reference; the next
    // line checks the same for the plan schema.
    rejects("The skill and category reference need separate names", "{\"name\":\"kdp-categories-paperback.json\",\"text\":\"x\",\"categoryReference\":\"y\"}")
    rejects("The skill and schema need separate names", "{\"name\":\"book-plan.schema.json\",\"text\":\"x\",\"planSchema\":\"y\"}")
    val files = plugin.buildSkillFiles(JSObject("{\"files\":[{\"name\":\"a.md\",\"text\":\"x\"},{\"name\":\"b.json\",\"text\":\"y\"}]}"))
    // Files keep the given order, names and contents.
    assertEquals(listOf("a.md" to "x", "b.json" to "y"), files.map { it.name to it.readText() })
  }

  @Test
  fun copyImageToClipboard() {
    assertEquals("{}", run(plugin::copyImageToClipboard, JSObject().put("base64", "iVBORw==")).resolved.toString())
    val uri = clipboard.primaryClip!!.getItemAt(0).uri
    // The decoded bytes are written to a file under clipboard-images whose name starts with page-,
    // served through the app's FileProvider.
    assertTrue(uri.toString().startsWith("content://com.quabelor.kdpdf.fileprovider/clipboard-images/page-"))
    assertEquals(listOf<Byte>(-119, 80, 78, 71), activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.toList())
  }

  @Test
  fun shareTextWithGemini() {
    assertEquals("prompted", run(plugin::shareTextWithGemini, JSObject().put("text", "Title ideas")).resolved!!.getString("status"))
    val intent = shadowOf(activity).nextStartedActivity
    // Gemini is reached with PROCESS_TEXT and an explicit component in its package.
    assertEquals(Intent.ACTION_PROCESS_TEXT to "com.google.android.apps.bard", intent.action to intent.component!!.packageName)
    assertEquals("Title ideas", intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT))
  }
}
