/*
 * Attaches a user-picked content URI to the pending chat message. Images are read as bytes and
 * uploaded through the API. Any other type is read as UTF-8 text and kept locally. The uploading
 * and chatError states are set before the IO work and updated from its Result afterwards.
 */
package com.dorlerex.app

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dorlerex.app.data.PendingAttachment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.handleFileUri(
    uploading: MutableState<Boolean>,
    chatError: MutableState<String?>,
    uri: Uri,
    attachment: MutableState<PendingAttachment?>,
) {
    uploading.value = true
    chatError.value = null
    // Reading and uploading run on the IO dispatcher, and runCatching turns every thrown
    // exception, including the error(...) checks, into a failed Result.
    val r = withContext(Dispatchers.IO) {
        runCatching {
            val name = queryDisplayName(uri) ?: "file.txt"
            // The type comes from the resolver first, then is guessed from the name (which is
            // "file.txt" when none is found), and finally falls back to a generic binary type.
            val mime = contentResolver.getType(uri) ?: guessMime(name) ?: "application/octet-stream"
            if (mime.startsWith("image/")) {
                val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: error("Could not read file")
                // The limit is 4 * 1024 * 1024 = 4,194,304 bytes, checked only after the whole
                // stream has been read into memory.
                if (bytes.size > 4 * 1024 * 1024) error("Image too large (max 4 MB)")
                api.uploadImage(bytes, mime, name).getOrThrow()
            } else {
                val text = contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                    ?: error("Could not read file")
                if (text.isBlank()) error("File is empty")
                // For example, a 50,000-character text keeps its first 40,000 characters followed
                // by the truncation marker.
                val capped = if (text.length > 40_000) text.take(40_000) + "\n\n[truncated]" else text
                PendingAttachment(
                    kind = PendingAttachment.Kind.FILE,
                    displayName = name,
                    textContent = capped,
                    contentType = mime,
                )
            }
        }
    }
    r.onSuccess { attachment.value = it }
        .onFailure { chatError.value = it.message ?: "Could not attach file" }
    // Runs after both success and failure, so the uploading flag is cleared either way.
    uploading.value = false
}
