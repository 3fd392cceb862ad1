/*
 * Drives the updater plugin through MainActivity on a Robolectric phone: each test sends calls
 * with callUpdater and checks the answers against Robolectric shadows of the package manager, the
 * download manager and the queue of started activities. start builds a fresh activity with
 * installs from unknown sources refused, so a test that needs them calls allowUnknownSources
 * first. Files live in a TemporaryFolder, and a download's state is set on the shadow's request
 * record before the plugin reads it back.
 */
package com.melmetix.emc.melmetix_emc

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class FlutterChenUpdaterPluginTest {
  /**
   * The get target puts Rule on the getter, where JUnit looks for it; the folder is emptied after
   * each test.
   */
  @get:Rule val folder = TemporaryFolder()
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var controller: ActivityController<MainActivity>
  private val activity get() = controller.get()
  /**
   * Shadow of the application's DownloadManager; it keeps each enqueued request so a test can find
   * it by id and set its status and byte counts.
   */
  private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))

  /**
   * The permission is refused before setup, so every test begins with unknown sources denied,
   * whatever an earlier test set.
   */
  @Before fun start() {
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  private fun allowUnknownSources() = shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

  /**
   * The header counts toward size, so the file is exactly size bytes: the default is "PK" plus
   * 102398 zero bytes, 102400 in all. installApkRefusals shows that 102399 bytes is refused as too
   * small while 102400 is accepted. A header longer than size fails here with a negative array
   * size.
   */
  private fun apk(name: String, size: Int = 100 * 1024, header: String = "PK") =
    folder.newFile(name).apply { writeBytes(header.toByteArray() + ByteArray(size - header.length)) }

  /**
   * Takes the next started activity off the queue, so a second call checks a second start.
   */
  private fun assertOpensUnknownSourcesSettings() {
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
    assertEquals(Uri.parse("package:com.melmetix.emc.app"), intent.data)
  }

  private fun hasDownloadReceiver() =
    shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }

  /**
   * The cast holds only while the plugin answers downloadFile with a map.
   */
  private fun download(name: String) = activity.callUpdater("downloadFile",
    mapOf("url" to "http://127.0.0.1:8000/$name", "filePath" to File(folder.root, name).path)) as Map<*, *>

  @Test fun startAndStop() {
    assertEquals(mapOf("name" to "melmetix_emc"), activity.callUpdater("getAppName"))
    assertTrue(hasDownloadReceiver())
    // Destroying detaches the plugin from the engine; the notImplemented answer shows its channel
    // handler is gone.
    val destroyed = controller.pause().stop().destroy().get()
    assertEquals("notImplemented", destroyed.callUpdater("getAppName"))
    assertFalse(hasDownloadReceiver())
  }

  @Test fun appIdentity() {
    assertEquals(35, activity.callUpdater("getAndroidSdkVersion"))
    assertEquals(mapOf("version" to "0.2.28+20160"), activity.callUpdater("getAppVersion"))
    assertEquals(mapOf("name" to "melmetix_emc"), activity.callUpdater("getAppName"))
  }

  @Test fun installPermissionFollowsThePhone() {
    // Both calls follow the shadow's canRequestPackageInstalls flag; one answers a bare boolean,
    // the other a map under "enabled".
    assertEquals(false, activity.callUpdater("checkInstallPermission"))
    assertEquals(mapOf("enabled" to false), activity.callUpdater("isInstallFromUnknownSourcesEnabled"))
    allowUnknownSources()
    assertEquals(true, activity.callUpdater("checkInstallPermission"))
    assertEquals(mapOf("enabled" to true), activity.callUpdater("isInstallFromUnknownSourcesEnabled"))
  }

  @Test fun opensUnknownSourcesSettings() {
    // Answers true although the permission is still refused; the call only opens the settings
    // screen.
    assertEquals(true, activity.callUpdater("requestInstallPermission"))
    assertOpensUnknownSourcesSettings()
    assertEquals(mapOf("success" to true), activity.callUpdater("openInstallFromUnknownSourcesSettings"))
    assertOpensUnknownSourcesSettings()
  }

  @Test fun installApkStartsTheInstaller() {
    allowUnknownSources()
    val file = apk("app.apk")
    assertEquals(mapOf("success" to true), activity.callUpdater("installApk", mapOf("filePath" to file.path)))
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("content://com.melmetix.emc.app.flutter_chen_updater.fileprovider/root${file.canonicalPath}",
      intent.data.toString())
    assertEquals("application/vnd.android.package-archive", intent.type)
    // Masked, because the intent may carry other flags besides the read grant.
    assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  @Test fun downloadFileEnqueuesAndCleansOldApks() {
    // Of these five, app.apk, app-1.apk and app_2.apk are deleted and app-old.apk and other.apk
    // stay: the target name and names with a number after "-" or "_" go.
    listOf("app.apk", "app-1.apk", "app_2.apk", "app-old.apk", "other.apk").forEach { folder.newFile(it) }
    val answer = download("app.apk")
    assertEquals(true, answer["success"])
    assertEquals("app.apk", answer["expectedFileName"])
    // The id comes back as an Int and is widened to Long for the shadow lookup.
    val request = shadowOf(downloads.getRequest((answer["downloadId"] as Int).toLong()))
    assertEquals(Uri.parse("http://127.0.0.1:8000/app.apk"), request.uri)
    assertEquals(Uri.fromFile(File(folder.root, "app.apk")), request.destination)
    assertEquals("application/vnd.android.package-archive", request.mimeType)
    assertEquals(setOf("app-old.apk", "other.apk"), folder.root.list()!!.toSet())
  }

  @Test fun downloadProgressAndFilePathReadTheRecord() {
    val downloadId = download("app.apk")["downloadId"] as Int
    // The plugin reads this record back, so 1000 of 4000 bytes while running gives isCompleted
    // false and a null failureReason.
    shadowOf(downloads.getRequest(downloadId.toLong())).apply {
      status = DownloadManager.STATUS_RUNNING
      bytesSoFar = 1000
      totalSize = 4000
    }
    assertEquals(mapOf("downloaded" to 1000, "total" to 4000, "status" to DownloadManager.STATUS_RUNNING,
      "isCompleted" to false, "failureReason" to null),
      activity.callUpdater("getDownloadProgress", mapOf("downloadId" to downloadId)))
    assertEquals(mapOf("filePath" to File(folder.root, "app.apk").path),
      activity.callUpdater("getDownloadFilePath", mapOf("downloadId" to downloadId)))
  }

  @Test fun installApkRefusals() {
    // Refusals come back as a success map with an "error" entry, not as channel errors.
    fun install(file: File) = (activity.callUpdater("installApk", mapOf("filePath" to file.path)) as Map<*, *>)["error"]
    // Each file passes every check before the one it fails: missing, then a .zip of good size and
    // header, then one byte short, then an "MZ" header.
    assertEquals("APK文件不存在: ${File(folder.root, "none.apk").absolutePath}", install(File(folder.root, "none.apk")))
    assertEquals("不是有效的APK文件", install(apk("app.zip")))
    assertEquals("APK文件太小，可能已损坏", install(apk("small.apk", size = 100 * 1024 - 1)))
    assertEquals("APK文件已损坏，请重新下载", install(apk("bad.apk", header = "MZ")))
    assertNull(shadowOf(app).nextStartedActivity)
    // The permission is checked only after the file checks, so the earlier files were refused for
    // the file although installs were denied too.
    assertEquals("请先允许安装未知来源应用", install(apk("app.apk")))
    assertOpensUnknownSourcesSettings()
  }

  @Test fun badCallsAreAnswered() {
    // Missing arguments come back as INVALID_ARGUMENTS channel errors, and an unknown method as
    // notImplemented.
    assertEquals("error INVALID_ARGUMENTS: FilePath is required", activity.callUpdater("installApk"))
    assertEquals("error INVALID_ARGUMENTS: URL and filePath are required",
      activity.callUpdater("downloadFile", mapOf("url" to "http://127.0.0.1:8000/app.apk")))
    assertEquals("error INVALID_ARGUMENTS: DownloadId is required", activity.callUpdater("getDownloadProgress"))
    assertEquals("error INVALID_ARGUMENTS: DownloadId is required", activity.callUpdater("getDownloadFilePath"))
    assertEquals("notImplemented", activity.callUpdater("update"))
  }

  @Test fun downloadProgressOfFailedAndUnknownDownloads() {
    val downloadId = download("app.apk")["downloadId"] as Int
    shadowOf(downloads.getRequest(downloadId.toLong())).status = DownloadManager.STATUS_FAILED
    val failed = activity.callUpdater("getDownloadProgress", mapOf("downloadId" to downloadId)) as Map<*, *>
    assertEquals(true, failed["isCompleted"])
    // With no reason set on the failed record, code 0 is reported through the unknown-code
    // message.
    assertEquals("未知错误码: 0", failed["failureReason"])
    // An id with no record gives status -1, zero bytes and isCompleted true, and its map has no
    // failureReason key at all, unlike the running case.
    assertEquals(mapOf("downloaded" to 0, "total" to 0, "status" to -1, "isCompleted" to true),
      activity.callUpdater("getDownloadProgress", mapOf("downloadId" to downloadId + 1)))
    assertEquals(mapOf("filePath" to null), activity.callUpdater("getDownloadFilePath", mapOf("downloadId" to downloadId + 1)))
  }
}
