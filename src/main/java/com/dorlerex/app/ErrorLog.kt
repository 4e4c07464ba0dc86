/*
 * Sends each timestamped diagnostic line to logcat and appends it to a log file in internal app
 * storage and, when present, external app storage. Each file is trimmed once it grows too large.
 */
package com.dorlerex.app

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Appends diagnostic lines to vibre-error.log. */
object ErrorLog {
    private const val FILE = "vibre-error.log"
    private const val TAG = "VibreError"

    fun write(context: Context, where: String, message: String, detail: String? = null) {
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        val line = buildString {
            append(ts)
            append(" [").append(where).append("] ")
            append(message)
            // Detail is added only when non-blank, capped at 2000 characters.
            if (!detail.isNullOrBlank()) {
                append(" | ").append(detail.take(2000))
            }
        }
        Log.e(TAG, line)
        // Each write is caught separately, so an internal-storage failure still allows the
        // external write, and no exception reaches the caller.
        runCatching {
            appendLog(line, File(context.filesDir, FILE))
        }
        runCatching {
            context.getExternalFilesDir(null)?.let { dir ->
                appendLog(line, File(dir, FILE))
            }
        }
    }

    private fun appendLog(line: String, file: File) {
        file.parentFile?.mkdirs()
        file.appendText(line + "\n")
        // Past 100,000 bytes, only the last 60,000 characters are kept, so the first kept line may
        // be partial.
        if (file.length() > 100_000L) {
            val tail = file.readText().takeLast(60_000)
            file.writeText(tail)
        }
    }

    fun path(context: Context): String =
        File(context.filesDir, FILE).absolutePath

    /**
     * Null when external storage is unavailable.
     */
    fun externalPath(context: Context): String? =
        context.getExternalFilesDir(null)?.let { File(it, FILE).absolutePath }
}
