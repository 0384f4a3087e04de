/*
 * Checks DevicePlugin's update download and install commands against Robolectric's shadow
 * DownloadManager and PackageManager. Helpers write an APK under cacheDir/app-updates/<version>,
 * register a made-up parsed PackageInfo for it, and set the installed app's version and signer in
 * place. Each test then calls a command and checks what it resolves, rejects or launches. The
 * install tests wait for the launched screen and feed an answer back through the shadow activity,
 * which reaches the plugin's result callback.
 */
package com.quabelor.kdpdf

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
  /**
   * Init blocks and property initializers run in declaration order, so this runs before the
   * activity below is built.
   */
  init {
    forgetFileProviderRoots()
  }

  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val plugin = DevicePlugin(activity)
  private val packages = shadowOf(activity.packageManager)
  private val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))

  /**
   * A null signer leaves SigningInfo with no signatures, and debuggable only sets FLAG_DEBUGGABLE.
   */
  private fun info(version: String, code: Long, signer: String? = "0a0b", pkg: String = activity.packageName, debuggable: Boolean = false) =
    PackageInfo().apply { versioned(version, code, signer); packageName = pkg; applicationInfo = ApplicationInfo().apply { flags = if (debuggable) ApplicationInfo.FLAG_DEBUGGABLE else 0 } }

  /**
   * The signer is hex text for Signature's String constructor.
   */
  private fun PackageInfo.versioned(version: String, code: Long, signer: String?) = apply {
    versionName = version
    longVersionCode = code
    signingInfo = SigningInfo().also { if (signer != null) shadowOf(it).setSignatures(arrayOf(Signature(signer))) }
  }

  /**
   * Two lowercase hex digits per byte, so byteArrayOf(1) gives "01" and the digest gives 64
   * characters.
   */
  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  // An APK in the version's update folder, the package manager standing in for its parsed archive.
  private fun update(version: String, archive: PackageInfo?, name: String = "update.apk", bytes: ByteArray = "apk $version".toByteArray()): JSObject {
    // The request carries this relative path, but the parsed archive is registered under the
    // canonical path, so a lookup must canonicalize the path first.
    val file = File(activity.cacheDir, "app-updates/$version/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    if (archive != null) packages.setPackageArchiveInfo(file.canonicalPath, archive)
    return JSObject().put("version", version).put("path", file.path).put("sha256", sha256(bytes))
  }

  private fun installed(version: String, code: Long, signer: String? = "0a0b") {
    // Mutates the package manager's own record, so later checks see the new installed version and
    // signer.
    packages.getInternalMutablePackageInfo(activity.packageName).versioned(version, code, signer)
  }

  private fun startDownload(version: String = "1.5.0") = Invoke(JSObject().put("url", "https://updates.invalid/kdpdf.apk").put("version", version))
    .also { plugin.appUpdateDownloadStart(it) }

  /**
   * The !! throws if the command rejected instead of resolving.
   */
  private fun status(version: String = "1.5.0") = Invoke(JSObject().put("version", version)).also { plugin.appUpdateDownloadStatus(it) }.resolved!!

  /**
   * Polls every 10 ms for up to ten seconds and fails the test if nothing was launched by then.
   */
  private fun startedForResult(): IntentForResult {
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
      shadowOf(activity).nextStartedActivityForResult?.let { return it }
      Thread.sleep(10)
    }
    throw AssertionError("no screen was started")
  }

  @Test
  fun downloadStart() {
    // A version holding a slash or ".." is refused before any request is queued.
    assertEquals("Could not start the update download: Invalid update version", startDownload("1.5/../x").rejected)
    val id = startDownload().resolved!!.getLong("id")
    assertEquals("https://updates.invalid/kdpdf.apk", shadowOf(downloads.getRequest(id)).uri.toString())
    assertEquals("1.5.0", plugin.appUpdateDownloads.preferences.getString("version", null))
    // A second start for the same version replaces the first: the old request is gone from
    // DownloadManager and the new one is kept.
    val again = startDownload().resolved!!.getLong("id")
    assertTrue(downloads.getRequest(id) == null && downloads.getRequest(again) != null)
  }

  @Test
  fun downloadStatus() {
    assertEquals("none", status().getString("status"))
    val id = startDownload().resolved!!.getLong("id")
    val request = shadowOf(downloads.getRequest(id))
    request.setStatus(DownloadManager.STATUS_RUNNING)
    assertEquals("running", status().getString("status"))
    // While 1.5.0 is running, asking about 1.6.0 gives "none", because the status follows the
    // stored version.
    assertEquals("none", status("1.6.0").getString("status"))
    // The shadow writes no file, so the test puts bytes at the request's destination before
    // marking it successful.
    File(request.destination.path!!).apply { parentFile!!.mkdirs(); writeText("apk bytes") }
    request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
    val done = status()
    assertEquals("successful", done.getString("status"))
    assertEquals(File(activity.cacheDir, "app-updates/1.5.0/update.apk").path, done.getString("path"))
    assertEquals("apk bytes", File(done.getString("path")).readText())
  }

  @Test
  fun downloadClear() {
    val id = startDownload().resolved!!.getLong("id")
    val clear = Invoke().also { plugin.appUpdateDownloadClear(it) }
    assertTrue(clear.resolved != null && downloads.getRequest(id) == null)
    assertEquals("none", status().getString("status"))
  }

  @Test
  fun installVerifiedUpdate() {
    installed("1.4.0", 10)
    packages.setCanRequestPackageInstalls(true)
    // Runs a full install twice, once per answer: RESULT_OK must resolve "installed" and
    // RESULT_CANCELED "cancelled".
    for ((answer, status) in listOf(Activity.RESULT_OK to "installed", Activity.RESULT_CANCELED to "cancelled")) {
      val invoke = Invoke(update("1.5.0", info("1.5.0", 11)))
      plugin.installAppUpdate(invoke)
      val install = startedForResult().intent
      assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
      // The APK goes to the installer as a FileProvider content URI mirroring its path under
      // cacheDir, with read access granted.
      assertEquals("content://com.quabelor.kdpdf.fileprovider/app-updates/1.5.0/update.apk", install.data.toString())
      assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
      shadowOf(activity).receiveResult(install, answer, null)
      assertEquals(status, invoke.resolved!!.getString("status"))
    }
  }

  @Test
  fun installAsksForUnknownSourcesAccess() {
    installed("1.4.0", 10)
    // Without install permission the app settings screen for this package opens first, and
    // cancelling it resolves "permissionDenied".
    packages.setCanRequestPackageInstalls(false)
    val invoke = Invoke(update("1.5.0", info("1.5.0", 11)))
    plugin.installAppUpdate(invoke)
    val settings = startedForResult().intent
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:com.quabelor.kdpdf", settings.dataString)
    shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
    assertEquals("permissionDenied", invoke.resolved!!.getString("status"))
  }

  /**
   * Passes only if verifyUpdate throws IllegalArgumentException with exactly this message.
   */
  private fun rejects(message: String, request: JSObject) =
    assertEquals(message, assertThrows(IllegalArgumentException::class.java) { plugin.appUpdateInstaller.verifyUpdate(request) }.message)

  @Test
  fun verifyUpdateRules() {
    installed("1.4.0-2", 10)
    rejects("Invalid update version", update("1.5.0", info("1.5.0", 11)).put("version", "1.5.0/.."))
    val unavailable = "The downloaded update is unavailable"
    // A real file outside app-updates/<version> is treated like a missing one, as are a non-.apk
    // name and an empty file below.
    rejects(unavailable, update("1.5.0", info("1.5.0", 11)).put("path", File(activity.cacheDir, "x.apk").apply { writeText("apk") }.path))
    rejects(unavailable, update("1.5.0", info("1.5.0", 11), name = "update.zip"))
    rejects(unavailable, update("1.5.0", info("1.5.0", 11), bytes = ByteArray(0)))
    // Text that is not hex is refused as malformed; a well-formed digest of other bytes fails as a
    // mismatch.
    rejects("Invalid update checksum", update("1.5.0", info("1.5.0", 11)).put("sha256", "not hex"))
    rejects("The update checksum does not match", update("1.5.0", info("1.5.0", 11)).put("sha256", sha256(byteArrayOf(1))))
    // No archive info is registered for this file, so parsing it yields nothing.
    rejects("The downloaded file is not a valid APK", update("1.5.0", null, name = "unparsed.apk"))
    rejects("The update is for a different app", update("1.5.0", info("1.5.0", 11, pkg = "com.example.other")))
    val notNewer = "The update version does not match or is not newer"
    // Refused here: a request version that differs from the APK's own version, an older name and
    // code, and 1.4.0-1 below the installed 1.4.0-2 at the same code 10.
    rejects(notNewer, update("1.5.0", info("1.5.1", 11)))
    rejects(notNewer, update("1.3.0", info("1.3.0", 9)))
    rejects(notNewer, update("1.4.0-1", info("1.4.0-1", 10)))
    // With the code unchanged at 10, 1.4.1 is refused while 1.4.0-beta.3 and 1.4.0 below are
    // accepted. The last two agree with SemVer precedence, where "beta" outranks the numeric "2"
    // and a release outranks its prereleases.
    rejects(notNewer, update("1.4.1", info("1.4.1", 10)))
    val newer = update("1.4.0-beta.3", info("1.4.0-beta.3", 10))
    // On success verifyUpdate returns the canonical file.
    assertEquals(File(newer.getString("path")).canonicalFile, plugin.appUpdateInstaller.verifyUpdate(newer))
    val release = update("1.4.0", info("1.4.0", 10))
    assertEquals(File(release.getString("path")).canonicalFile, plugin.appUpdateInstaller.verifyUpdate(release))
    // Every other field here is valid, so this isolates the debuggable flag.
    rejects("A debug APK cannot be installed as an update", update("1.5.0", info("1.5.0", 11, debuggable = true)))
    val signer = "The update signing certificate does not match this app"
    rejects(signer, update("1.5.0", info("1.5.0", 11, signer = "0c0d")))
    // An installed app with no signatures also fails the signer check, even for an APK signed with
    // the earlier certificate.
    installed("1.4.0", 10, signer = null)
    rejects(signer, update("1.5.0", info("1.5.0", 11)))
  }
}
