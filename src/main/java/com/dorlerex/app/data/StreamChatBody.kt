/*
 * Sends the messages as a streaming JSON POST to the chat endpoint and returns what parseSse
 * produces, wrapped in a Result. A 401 triggers one session refresh and a single retry with the
 * same body. Any other failed status throws, with the error body's "error" and "detail" fields in
 * the message.
 */
package com.dorlerex.app.data

import android.util.Log
import okhttp3.Response
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun VibreApi.streamChatBody(
    messages: List<ChatMessage>,
    model: String,
    onDelta: (String) -> Unit,
): Result<String> = runCatching {
    val messagesJson = JSONArray().apply {
        messages.forEach { message ->
            put(JSONObject().put("role", message.role).put("content", message.content))
        }
    }
    val payload = JSONObject()
        .put("messages", messagesJson)
        .put("model", model)
        .put("stream", true)
        .toString()
    val requestBody = payload.toRequestBody(jsonType)

    // Builds a fresh request on each call, so the retry goes through authorizedBuilder again.
    fun executeChat(): Response {
        val request: Request = authorizedBuilder("/api/chat")
            .post(requestBody)
            .build()
        return client.newCall(request).execute()
    }

    var response = executeChat()
    // 401 par session refresh karke ek baar dobara try
    if (response.code == 401) {
        // The 401 body is read and the response closed before retrying, which releases the first
        // connection.
        val errBody = response.body?.string().orEmpty()
        response.close()
        Log.e(
            "VibreError",
            "chat_401 body=${errBody.take(500)} refreshing=${session.refreshToken != null}",
        )
        if (!refreshSessionIfNeeded()) {
            error("unauthorized (session expired — sign in again)")
        }
        response = executeChat()
    }
    response.use { resp ->
        if (!resp.isSuccessful) {
            val errText = resp.body?.string().orEmpty()
            Log.e("VibreError", "chat_http_${resp.code} body=${errText.take(800)}")
            // A non-JSON body makes userMsg the raw text. For example, a blank body with code 500
            // gives "chat_failed_500 [HTTP 500]".
            val userMsg = runCatching {
                JSONObject(errText).optString("error", errText)
            }.getOrDefault(errText)
            val detail = runCatching {
                JSONObject(errText).optString("detail")
            }.getOrDefault("")
            val msg = buildString {
                append(userMsg.ifBlank { "chat_failed_${resp.code}" })
                if (detail.isNotBlank()) append(" ($detail)")
                append(" [HTTP ${resp.code}]")
            }
            error(msg)
        }
        parseSse(resp, onDelta)
    }
}
