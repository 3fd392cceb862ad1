/*
 * Bridges a Flutter method channel to Android services for in-app updates: it queues an APK
 * download through the system DownloadManager, lets the Dart side poll progress and the final file
 * path by download id, checks and launches the APK installer, and reports the app's version, label
 * and unknown-source install permission. onAttachedToEngine must run first, since it sets the
 * channel, the application context, the DownloadManager and the completion receiver that the
 * handlers rely on. onMethodCall routes each call by name, and the handlers report their outcome
 * through result.success, usually as a map carrying its own success or error keys, not through
 * result.error. Download ids cross the channel as Int and are widened back to Long for each
 * DownloadManager query. onDetachedFromEngine clears the handler and unregisters the receiver.
 */
package com.example.flutter_chen_updater

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import androidx.core.content.FileProvider

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.File

class FlutterChenUpdaterPlugin: FlutterPlugin, MethodCallHandler {
  /**
   * Set in onAttachedToEngine; reading either lateinit field before that throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var channel: MethodChannel
  private lateinit var context: Context
  /**
   * Pending Result per DownloadManager id; downloadReceiver looks up the id of each completion
   * broadcast here and removes the entry before replying, so a Result is answered at most once
   * through this map.
   */
  private val downloadIds = mutableMapOf<Long, Result>()
  /**
   * Nullable, so each use goes through ?.; if it is null, enqueue and query yield null and the
   * handlers fall into their failure branches.
   */
  private var downloadManager: DownloadManager? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_chen_updater")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
    downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    
    // 注册下载完成广播接收器
    val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
    // API 33 and above take an explicit export flag for receivers registered at runtime; older
    // versions only have the two-argument overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      context.registerReceiver(downloadReceiver, filter)
    }
  }

  /**
   * Only the argument checks answer through result.error with INVALID_ARGUMENTS; once arguments
   * are present, every handler replies through result.success.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "checkInstallPermission" -> {
        checkInstallPermission(result)
      }
      "requestInstallPermission" -> {
        requestInstallPermission(result)
      }
      "installApk" -> {
        val filePath = call.argument<String>("filePath")
        if (filePath != null) {
          installApk(filePath, result)
        } else {
          result.error("INVALID_ARGUMENTS", "FilePath is required", null)
        }
      }
      "getAndroidSdkVersion" -> {
        result.success(Build.VERSION.SDK_INT)
      }
      "downloadFile" -> {
        val url = call.argument<String>("url")
        val filePath = call.argument<String>("filePath")
        if (url != null && filePath != null) {
          downloadFile(url, filePath, result)
        } else {
          result.error("INVALID_ARGUMENTS", "URL and filePath are required", null)
        }
      }
      "getDownloadProgress" -> {
        // downloadFile sent the id to Dart as an Int, so it is read as Int here and widened again
        // before querying.
        val downloadId = call.argument<Int>("downloadId")
        if (downloadId != null) {
          getDownloadProgress(downloadId, result)
        } else {
          result.error("INVALID_ARGUMENTS", "DownloadId is required", null)
        }
      }
      "getDownloadFilePath" -> {
        val downloadId = call.argument<Int>("downloadId")
        if (downloadId != null) {
          getDownloadFilePath(downloadId, result)
        } else {
          result.error("INVALID_ARGUMENTS", "DownloadId is required", null)
        }
      }
      "getAppVersion" -> {
        getAppVersion(result)
      }
      "getAppName" -> {
        getAppName(result)
      }
      "isInstallFromUnknownSourcesEnabled" -> {
        isInstallFromUnknownSourcesEnabled(result)
      }
      "openInstallFromUnknownSourcesSettings" -> {
        openInstallFromUnknownSourcesSettings(result)
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  /**
   * Removes old copies, then enqueues a DownloadManager request and replies as soon as it is
   * queued, not when the file has been written.
   */
  private fun downloadFile(url: String, filePath: String, result: Result) {
    try {
      // 从文件路径中提取期望的文件名
      val file = File(filePath)
      val expectedFileName = file.name
      // A bare file name has no parent, so the cleanup scans the default shared Download directory
      // instead.
      val downloadDir = file.parent ?: "/storage/emulated/0/Download"
      
      // 1. 删除目录下同名及带序号的旧APK文件
      cleanupOldApkFiles(downloadDir, expectedFileName)
      
      // 2. 确保父目录存在
      file.parentFile?.mkdirs()
      
      // 3. 创建下载请求
      val request = DownloadManager.Request(Uri.parse(url))
      request.setTitle("应用更新")
      request.setDescription("正在下载应用更新...")
      request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
      
      // On API 29 and above the file goes to the requested path; below that only the file name is
      // kept and the file lands in the public Downloads directory, so its real location can differ
      // from filePath and getDownloadFilePath reports where it ended up.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        request.setDestinationUri(Uri.fromFile(file))
        println("Android 10+ 使用请求路径: ${file.absolutePath}")
      } else {
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, expectedFileName)
        println("Android 9及以下：使用公共Downloads目录: $expectedFileName")
      }
      
      request.setAllowedOverMetered(true)
      request.setAllowedOverRoaming(true)
      request.setMimeType("application/vnd.android.package-archive")
      request.setVisibleInDownloadsUi(true)
      request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
      request.addRequestHeader("User-Agent", "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL}) AppleWebKit/537.36")
      request.addRequestHeader("Accept", "*/*")
      request.addRequestHeader("Accept-Encoding", "identity")
      request.setAllowedOverMetered(true)
      request.setAllowedOverRoaming(true)

      // enqueue returns the new id, which is narrowed with toInt() for the channel; for example,
      // id 57L is sent as 57 and getDownloadProgress turns it back into 57L.
      val downloadId = downloadManager?.enqueue(request)
      if (downloadId != null) {
        println("开始下载，ID: $downloadId, URL: $url, 文件名: $expectedFileName")
        result.success(mapOf(
          "success" to true,
          "downloadId" to downloadId.toInt(),
          "message" to "Download started",
          "expectedFileName" to expectedFileName
        ))
      } else {
        result.success(mapOf("success" to false, "error" to "Failed to start download"))
      }
    } catch (e: Exception) {
      println("下载失败: ${e.message}")
      e.printStackTrace()
      result.success(mapOf("success" to false, "error" to "下载初始化失败: ${e.message}"))
    }
  }
  
  /**
   * Deletes files that would collide with the new download: the exact name plus numbered copies.
   * With expectedFileName app.apk the prefix is app, so app.apk, app-1.apk and app_12.apk are
   * deleted, while app-beta.apk, app (1).apk and app.txt stay.
   */
  private fun cleanupOldApkFiles(directory: String, expectedFileName: String) {
    try {
      val dir = File(directory)
      if (!dir.exists()) return
      
      // 提取文件名前缀（不含扩展名）
      val fileNameWithoutExt = expectedFileName.replace(".apk", "")
      // The prefix is escaped so dots or other regex characters in it match literally; v1.2
      // matches v1.2-3.apk but not v1x2-3.apk.
      val escapedFileName = Regex.escape(fileNameWithoutExt)
      
      // 查找同名或带序号的旧APK文件
      val oldFiles = dir.listFiles { _, filename ->
        filename.startsWith(fileNameWithoutExt) && filename.endsWith(".apk") &&
        (filename == expectedFileName ||  // 同名文件
         filename.matches(Regex("$escapedFileName-\\d+\\.apk")) ||  // 带序号的版本1
         filename.matches(Regex("${escapedFileName}_\\d+\\.apk")))    // 带序号的版本2
      }
      
      // listFiles returns null when the directory cannot be read, and then nothing is deleted; a
      // delete that returns false is passed over without a log line, and the loop continues.
      oldFiles?.forEach { file ->
        try {
          if (file.delete()) {
            println("删除旧文件: ${file.absolutePath}")
          }
        } catch (e: Exception) {
          println("删除旧文件失败: ${file.absolutePath}, 错误: ${e.message}")
        }
      }
    } catch (e: Exception) {
      println("清理旧文件时出错: ${e.message}")
    }
  }

  /**
   * Reads the DownloadManager row for this id and flattens status, byte counts and a failure
   * message into a map; total is -1 while the size is not yet known.
   */
  private fun getDownloadProgress(downloadId: Int, result: Result) {
    try {
      val query = DownloadManager.Query().setFilterById(downloadId.toLong())
      val cursor = downloadManager?.query(query)
      
      // moveToFirst is false when no row has this id; that case is reported as status -1 with
      // isCompleted true, and since no DownloadManager status is negative, -1 cannot be mistaken
      // for a real state.
      if (cursor != null && cursor.moveToFirst()) {
        val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
        val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
        val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
        
        // 检查是否完成
        val isCompleted = status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED
        
        // 如果下载失败，获取失败原因
        var failureReason: String? = null
        if (status == DownloadManager.STATUS_FAILED) {
          val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
          failureReason = getDownloadFailureReason(reason)
          println("下载失败，原因码: $reason, 描述: $failureReason")
        }
        
        result.success(mapOf(
          "downloaded" to downloaded.toInt(),
          "total" to total.toInt(),
          "status" to status,
          "isCompleted" to isCompleted,
          "failureReason" to failureReason
        ))
      } else {
        // 未找到下载记录
        result.success(mapOf(
          "downloaded" to 0,
          "total" to 0,
          "status" to -1, // 使用-1表示记录不存在
          "isCompleted" to true
        ))
      }
      cursor?.close()
    } catch (e: Exception) {
      // A query error is answered like a missing record, with status -1 and isCompleted true, plus
      // the exception message under error.
      println("查询下载进度失败: ${e.message}")
      // 查询失败时也标记为已完成
      result.success(mapOf(
        "downloaded" to 0,
        "total" to 0,
        "status" to -1,
        "isCompleted" to true,
        "error" to e.message
      ))
    }
  }
  
  /**
   * Turns the COLUMN_REASON value of a failed download into a message. The named ERROR_ codes map
   * to fixed text; any other value, such as an HTTP status stored as the reason, falls to the last
   * branch, so 404 gives 未知错误码: 404.
   */
  private fun getDownloadFailureReason(reason: Int): String {
    return when (reason) {
      DownloadManager.ERROR_CANNOT_RESUME -> "无法恢复下载"
      DownloadManager.ERROR_DEVICE_NOT_FOUND -> "未找到存储设备"
      DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "文件已存在"
      DownloadManager.ERROR_FILE_ERROR -> "文件读写错误"
      DownloadManager.ERROR_HTTP_DATA_ERROR -> "HTTP数据传输错误"
      DownloadManager.ERROR_INSUFFICIENT_SPACE -> "存储空间不足"
      DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "重定向次数过多"
      DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "未处理的HTTP状态码"
      DownloadManager.ERROR_UNKNOWN -> "未知错误"
      else -> "未知错误码: $reason"
    }
  }

  private fun getDownloadFilePath(downloadId: Int, result: Result) {
    try {
      val query = DownloadManager.Query().setFilterById(downloadId.toLong())
      val cursor = downloadManager?.query(query)
      
      if (cursor != null && cursor.moveToFirst()) {
        val localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
        val filePath = if (localUri != null) {
          Uri.parse(localUri).path
        } else {
          null
        }
        result.success(mapOf("filePath" to filePath))
      } else {
        result.success(mapOf("filePath" to null))
      }
      cursor?.close()
    } catch (e: Exception) {
      result.success(mapOf("filePath" to null, "error" to e.message))
    }
  }

  /**
   * Runs cheap checks before touching the installer, in this order: the file exists, its name ends
   * with .apk, it has at least 102400 bytes, and its first two bytes match the expected header.
   * Each failed check returns success=false with its own message; an 80000-byte file stops at the
   * size check.
   */
  private fun installApk(filePath: String, result: Result) {
    try {
      println("尝试安装APK: $filePath")
      val file = File(filePath)
      if (!file.exists()) {
        println("APK文件不存在: ${file.absolutePath}")
        result.success(mapOf("success" to false, "error" to "APK文件不存在: ${file.absolutePath}"))
        return
      }
      
      if (!file.name.endsWith(".apk")) {
        println("不是有效的APK文件: ${file.name}")
        result.success(mapOf("success" to false, "error" to "不是有效的APK文件"))
        return
      }
      
      val fileSize = file.length()
      if (fileSize < 100 * 1024) {  // 100KB
        println("APK文件太小: $fileSize bytes，可能已损坏")
        result.success(mapOf("success" to false, "error" to "APK文件太小，可能已损坏"))
        return
      }
      
      // A file shorter than two bytes leaves read below 2 and is rejected; an exception while
      // reading is also treated as a damaged file.
      try {
        val inputStream = java.io.FileInputStream(file)
        val header = ByteArray(2)
        val read = inputStream.read(header)
        inputStream.close()
        
        if (read < 2 || header[0] != 0x50.toByte() || header[1] != 0x4B.toByte()) {
          println("APK文件头验证失败，文件可能已损坏")
          result.success(mapOf("success" to false, "error" to "APK文件已损坏，请重新下载"))
          return
        } else {
          println("APK文件头验证通过")
        }
      } catch (e: Exception) {
        println("读取APK文件头失败: ${e.message}")
        result.success(mapOf("success" to false, "error" to "无法读取APK文件，文件可能已损坏"))
        return
      }

      println("APK文件信息: 路径=${file.absolutePath}, 大小=${fileSize}bytes")
      
      // Below API 26 there is no per-app check, so the install proceeds without reading the global
      // setting that checkInstallPermission uses.
      val canInstall = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.packageManager.canRequestPackageInstalls()
      } else {
        true
      }

      // Without permission, the settings page for this package is opened and this call still
      // answers success=false, so installApk has to be called again after the user grants it.
      if (!canInstall) {
        println("需要允许安装未知来源应用权限")
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        intent.data = Uri.parse("package:${context.packageName}")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
        result.success(mapOf("success" to false, "error" to "请先允许安装未知来源应用"))
        return
      }

      val intent = Intent(Intent.ACTION_VIEW)
      // flags is assigned before addFlags because the assignment replaces all flags and would drop
      // the read grant added below; NEW_TASK is needed to start an activity from the application
      // context.
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
      
      val apkUri = try {
        // The authority must match a FileProvider declared under that name for this package,
        // otherwise getUriForFile throws and the plain file URI is used instead.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.flutter_chen_updater.fileprovider", file)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        println("使用FileProvider创建URI: $uri")
        uri
      } catch (e: Exception) {
        println("FileProvider失败，尝试使用file URI: ${e.message}")
        Uri.fromFile(file)
      }
      
      // Setting the data again gives the fallback file URI the package-archive type too; for the
      // FileProvider URI it repeats the earlier value.
      intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
      context.startActivity(intent)
      println("启动安装界面成功")
      
      // success=true means the installer screen was started, not that the package was installed.
      result.success(mapOf("success" to true))
    } catch (e: Exception) {
      println("安装失败: ${e.message}")
      e.printStackTrace()
      result.success(mapOf("success" to false, "error" to "安装失败: ${e.message}"))
    }
  }

  /**
   * Joins versionName and the version code with +, so 2.3.1 and 45 give 2.3.1+45; a null
   * versionName becomes 1.0.0, and any exception yields 1.0.0 alone without a build number.
   */
  private fun getAppVersion(result: Result) {
    try {
      val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.packageManager.getPackageInfo(
          context.packageName,
          PackageManager.PackageInfoFlags.of(0)
        )
      } else {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0)
      }
      
      val version = packageInfo.versionName ?: "1.0.0"
      
      // longVersionCode exists from API 28; earlier releases only have the Int versionCode.
      val buildNumber = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo.longVersionCode
      } else {
        @Suppress("DEPRECATION")
        packageInfo.versionCode
      }
      
      result.success(mapOf("version" to "$version+$buildNumber"))
    } catch (e: Exception) {
      result.success(mapOf("version" to "1.0.0"))
    }
  }

  /**
   * Reads the label of this app's ApplicationInfo through the package manager; if that throws, the
   * name App is returned.
   */
  private fun getAppName(result: Result) {
    try {
      val appInfo = context.applicationInfo
      val appName = context.packageManager.getApplicationLabel(appInfo).toString()
      result.success(mapOf("name" to appName))
    } catch (e: Exception) {
      result.success(mapOf("name" to "App"))
    }
  }
  
  /**
   * Same check as checkInstallPermission but wrapped in a map under enabled; before API 26 it
   * reads the global INSTALL_NON_MARKET_APPS setting, where an absent value defaults to 0 and
   * gives false.
   */
  private fun isInstallFromUnknownSourcesEnabled(result: Result) {
    val enabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.packageManager.canRequestPackageInstalls()
    } else {
      Settings.Secure.getInt(context.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1
    }
    
    result.success(mapOf("enabled" to enabled))
  }
  
  /**
   * Opens the per-app unknown-sources page on API 26 and above and the general security page
   * below; success only says that the activity was started.
   */
  private fun openInstallFromUnknownSourcesSettings(result: Result) {
    try {
      val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
          data = Uri.parse("package:${context.packageName}")
        }
      } else {
        Intent(Settings.ACTION_SECURITY_SETTINGS)
      }
      
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
      context.startActivity(intent)
      result.success(mapOf("success" to true))
    } catch (e: Exception) {
      result.success(mapOf("success" to false, "error" to e.message))
    }
  }

  /**
   * Replies with a bare Boolean rather than a map, unlike isInstallFromUnknownSourcesEnabled.
   */
  private fun checkInstallPermission(result: Result) {
    val canInstall = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.packageManager.canRequestPackageInstalls()
    } else {
      Settings.Secure.getInt(context.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1
    }
    result.success(canInstall)
  }

  /**
   * Opens the same settings screens as openInstallFromUnknownSourcesSettings but answers with a
   * bare Boolean; true means only that the screen was started.
   */
  private fun requestInstallPermission(result: Result) {
    try {
      val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
          data = Uri.parse("package:${context.packageName}")
        }
      } else {
        Intent(Settings.ACTION_SECURITY_SETTINGS)
      }
      
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
      context.startActivity(intent)
      result.success(true)
    } catch (e: Exception) {
      result.success(false)
    }
  }

  /**
   * Receives every ACTION_DOWNLOAD_COMPLETE broadcast delivered to the context, but acts only on
   * ids that have a pending Result in downloadIds.
   */
  private val downloadReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
      // A missing intent or extra gives -1L, which finds no entry unless -1L was stored as a key.
      val reference = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
      val result = downloadIds[reference]
      if (result != null) {
        downloadIds.remove(reference)
        
        val query = DownloadManager.Query().setFilterById(reference)
        val cursor = downloadManager?.query(query)
        if (cursor != null && cursor.moveToFirst()) {
          val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
          when (status) {
            DownloadManager.STATUS_SUCCESSFUL -> {
              val filePath = Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))).path
              // fileSize stays a Long here, unlike the Int byte counts that getDownloadProgress
              // sends.
              val fileSize = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
              result.success(mapOf(
                "success" to true,
                "filePath" to filePath,
                "fileSize" to fileSize
              ))
            }
            DownloadManager.STATUS_FAILED -> {
              val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
              result.success(mapOf(
                "success" to false,
                "error" to "Download failed with reason: $reason"
              ))
            }
          }
        }
        cursor?.close()
      }
    }
  }


  /**
   * unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
   * catching it lets detaching finish after the handler has already been cleared.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    try {
      context.unregisterReceiver(downloadReceiver)
    } catch (e: Exception) {
      // 忽略注销接收器时的异常
    }
  }
}
