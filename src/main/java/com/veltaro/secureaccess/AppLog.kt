package com.veltaro.secureaccess

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Лог приложения: каждая строка идёт в logcat и в файл, который отправляется в поддержку.
 */
object AppLog {

    @Volatile
    private var file: File? = null

    fun init(context: Context) {
        file = logFile(context)
    }

    /** Файл лога; FileProvider отдаёт его по пути logs/ из xml/file_paths. */
    fun logFile(context: Context): File = File(context.applicationContext.filesDir, "logs/app.log")

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        append("I", tag, msg)
    }

    fun e(tag: String, msg: String, error: Throwable? = null) {
        Log.e(tag, msg, error)
        append("E", tag, if (error == null) msg else "$msg\n${Log.getStackTraceString(error)}")
    }

    // Lines logged before init only reach logcat.
    @Synchronized
    private fun append(level: String, tag: String, msg: String) {
        val target = file ?: return
        runCatching {
            target.parentFile?.mkdirs()
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            target.appendText("$time $level/$tag: $msg\n")
        }
    }
}
