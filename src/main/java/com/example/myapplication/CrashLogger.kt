/*
 * Installs a process-wide uncaught-exception handler that writes each crash's device details and
 * stack trace to a timestamped text file in a crash_logs folder under app-private storage. It then
 * passes the exception on to whichever handler was installed before. init must run before a crash
 * for anything to be recorded, and getLogFiles and clearAllLogs read and wipe that same folder.
 */
package com.example.myapplication

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CrashLogger {
    private const val LOG_DIR = "crash_logs"
    private const val MAX_LOG_FILES = 10

    fun init(context: Context) {
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            saveCrashLog(context, throwable)
            // Chaining keeps the previously installed handler's behaviour after the file is
            // written; with no prior handler nothing further runs here.
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    private fun saveCrashLog(context: Context, throwable: Throwable) {
        try {
            val logDir = File(context.filesDir, LOG_DIR)
            if (!logDir.exists()) logDir.mkdirs()

            // 滚动管理：只保留最近10次日志
            val logFiles = logDir.listFiles()?.sortedByDescending { it.lastModified() }
            // Files are sorted newest first, so dropping the first nine deletes all older ones.
            // With 12 files, 3 are deleted and the new log makes 10.
            if ((logFiles?.size ?: 0) >= MAX_LOG_FILES) {
                logFiles?.drop(MAX_LOG_FILES - 1)?.forEach { it.delete() }
            }

            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val logFile = File(logDir, "crash_$timeStamp.txt")

            val sw = StringWriter()
            throwable.printStackTrace(PrintWriter(sw))
            val stackTrace = sw.toString()

            val deviceInfo = """
                Device: ${Build.MANUFACTURER} ${Build.MODEL}
                Android Version: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})
                App Version: 1.0.x
                Time: ${Date()}
                --------------------------------------------------
            """.trimIndent()

            logFile.outputStream().use {
                it.write(deviceInfo.toByteArray())
                it.write(stackTrace.toByteArray())
            }
        } catch (e: Exception) {
            // Any failure is swallowed so the crash still reaches the prior handler.
            Log.e("CrashLogger", "Failed to save crash log", e)
        }
    }

    /**
     * Order is whatever listFiles returns; a missing folder gives an empty list.
     */
    fun getLogFiles(context: Context): List<File> {
        val logDir = File(context.filesDir, LOG_DIR)
        return logDir.listFiles()?.toList() ?: emptyList()
    }

    /**
     * Removes the folder itself; saveCrashLog recreates it on the next crash.
     */
    fun clearAllLogs(context: Context) {
        File(context.filesDir, LOG_DIR).deleteRecursively()
    }
}
