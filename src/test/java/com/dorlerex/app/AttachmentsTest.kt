/*
 * Tests image, text-file and voice input through the running app, and answers Android's pickers
 * with Robolectric shadows instead of real activities. file() writes bytes to the cache directory
 * and returns a file Uri. pick() clicks a button, checks that it started an ACTION_GET_CONTENT
 * request, and answers that request with the Uri. The limits test calls the activity's
 * handleImageUri and handleFileUri directly with its own state holders. The voice test answers the
 * permission request the way the system dialog does, then answers the recognizer request.
 */
package com.dorlerex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.speech.RecognizerIntent
import android.webkit.MimeTypeMap
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.dorlerex.app.data.PendingAttachment
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AttachmentsTest : AppTest() {
    private fun file(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(context.cacheDir, name).apply { writeBytes(bytes) })

    /** Answers the picker that the button opened with the given file. */
    private fun pick(button: SemanticsMatcher, uri: Uri) {
        compose.onNode(button).performClick()
        // Takes the request that the click just queued; if the click started nothing, this is null
        // and the next line fails.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }

    @Test
    fun anImageIsUploadedAndSent() {
        launchSignedIn()
        // 2048 bytes that cycle through every byte value, so a byte-exact comparison after the
        // round trip catches any re-encoding.
        val bytes = ByteArray(2048) { it.toByte() }
        pick(hasContentDescription("Attach"), file("photo.png", bytes))
        waitFor("📎 photo.png")
        click("Send")
        waitFor("Reversed:", substring = true)
        assertTrue(shown("Analyze this image in detail.", substring = true))
        // Waits until the user message and the reply are both saved before reading the stored
        // content.
        compose.waitUntil(15_000) { conversationsOnServer().single().messages.length() == 2 }
        val sent = conversationsOnServer().single().messages.getJSONObject(0).getString("content")
        // The sent text carries a [[vibre_image|name|url]] marker; group 1 is the upload URL,
        // which is fetched here so the stored bytes can be compared.
        val url = Regex("\\[\\[vibre_image\\|photo.png\\|([^\\]]+)]]").find(sent)!!.groupValues[1]
        val stored = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, stored)
    }

    @Test
    fun aTextFileIsInlinedAndSent() {
        launchSignedIn()
        pick(hasText("File"), file("notes.txt", "alpha beta gamma".toByteArray()))
        waitFor("📎 notes.txt")
        click("Send")
        waitFor("Reversed:", substring = true)
        // A text file is sent as a fenced code block of its contents, followed by the summary
        // prompt.
        assertTrue(shown("Attached file: `notes.txt`\n```\nalpha beta gamma\n```\n\nSummarize and explain this file."))
    }

    @Test
    fun attachmentLimitsAreKept() {
        val activity = launch()
        // Maps png to image/png so that handleFileUri, when given big2.png, applies the image size
        // limit, as the assertion below expects.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        val uploading = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val attachment = mutableStateOf<PendingAttachment?>(null)
        // This is one byte over 4 MiB, the smallest size that must be rejected.
        val big = ByteArray(4 * 1024 * 1024 + 1)
        runBlocking { activity.handleImageUri(uploading, error, file("big.png", big), attachment) }
        assertEquals("Image too large (max 4 MB)", error.value)
        error.value = null
        runBlocking { activity.handleFileUri(uploading, error, file("big2.png", big), attachment) }
        assertEquals("Image too large (max 4 MB)", error.value)
        assertNull(attachment.value)

        // Content made only of whitespace counts as empty.
        runBlocking { activity.handleFileUri(uploading, error, file("empty.txt", "  \n".toByteArray()), attachment) }
        assertEquals("File is empty", error.value)

        // 40 001 characters are cut to 40 000 plus a truncation note, and uploading must be back
        // to false afterwards.
        runBlocking { activity.handleFileUri(uploading, error, file("long.txt", "x".repeat(40_001).toByteArray()), attachment) }
        assertEquals("x".repeat(40_000) + "\n\n[truncated]", attachment.value!!.textContent)
        assertEquals(false, uploading.value)
    }

    /** Answers the microphone request that the button started, as the permission dialog does. */
    private fun answerMicrophoneRequest(result: Int) {
        val request = shadowOf(activity).nextStartedActivityForResult
        // Builds the result that the permission dialog returns: matching arrays of permission
        // names and grant results.
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.RECORD_AUDIO))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer)
    }

    @Test
    fun voiceInputFillsTheFieldAndARefusedMicrophoneOrAMissingRecognizerShowsAnError() {
        launchSignedIn()
        click("🎤")
        answerMicrophoneRequest(PackageManager.PERMISSION_DENIED)
        waitFor("Microphone permission required for voice input")

        // Granted, but this device has no speech recognizer to start.
        click("🎤")
        // checkActivities(true) makes starting an activity fail when no installed activity matches
        // the intent, so the missing recognizer becomes an error. The flag is turned off again
        // afterwards.
        shadowOf(context).checkActivities(true)
        answerMicrophoneRequest(PackageManager.PERMISSION_GRANTED)
        waitFor("Speech recognition unavailable on this device")
        shadowOf(context).checkActivities(false)

        // With the permission already granted, the microphone button is expected to start the
        // recognizer directly. The first result of the recognizer fills the field.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("🎤")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.action)
        val result = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("tell me a joke"))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        waitFor("tell me a joke")
    }
}
