/*
 * Uploads an image picked by URI and stores the attachment the API returns, following the same
 * flow as the image branch of handleFileUri. Errors are shown through chatError.
 */
package com.dorlerex.app

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dorlerex.app.data.PendingAttachment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.handleImageUri(
    uploading: MutableState<Boolean>,
    chatError: MutableState<String?>,
    uri: Uri,
    attachment: MutableState<PendingAttachment?>,
) {
    uploading.value = true
    chatError.value = null
    val r = withContext(Dispatchers.IO) {
        runCatching {
            val name = queryDisplayName(uri) ?: "image.jpg"
            // Unlike handleFileUri, the type is not checked for an image/ prefix, and image/jpeg
            // is assumed when no type can be found.
            val mime = contentResolver.getType(uri) ?: guessMime(name) ?: "image/jpeg"
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: error("Could not read image")
            // Same 4,194,304-byte limit as in handleFileUri, applied after reading.
            if (bytes.size > 4 * 1024 * 1024) error("Image too large (max 4 MB)")
            api.uploadImage(bytes, mime, name).getOrThrow()
        }
    }
    // A failure without a message shows "Upload failed".
    r.onSuccess { attachment.value = it }
        .onFailure { chatError.value = it.message ?: "Upload failed" }
    uploading.value = false
}
