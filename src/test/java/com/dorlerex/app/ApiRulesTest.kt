/*
 * Unit-tests VibreApi's token, retry, streaming and error rules without a network. api() builds an
 * OkHttpClient whose interceptor records each request's path and Authorization header in seen,
 * then answers with whatever the answer lambda returns. Tests swap answer before each call to
 * script the server's replies. jwt() mints tokens whose only payload claim is exp, measured in
 * seconds from now. The last test checks ErrorLog instead of the API.
 */
package com.dorlerex.app

import android.app.Application
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.dorlerex.app.data.ChatMessage
import com.dorlerex.app.data.VibreApi
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** VibreApi's own rules, with the network answered by a scripted interceptor. */
@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val session = SessionStore(context)
    private val seen = mutableListOf<String>()
    /**
     * By default every request gets 200 with an empty JSON object, until a test replaces the
     * lambda.
     */
    private var answer: (Request) -> Pair<Int, String> = { 200 to "{}" }

    /**
     * Each call makes a new VibreApi that shares session, seen and answer; the interceptor never
     * calls chain.proceed, so no request leaves the process.
     */
    private fun api() = VibreApi(context, session, OkHttpClient.Builder().addInterceptor(Interceptor { chain ->
        val request = chain.request()
        // Each entry is the path and the header joined by one space; a missing header adds nothing
        // after the space, so substringAfter(" ") yields the header value.
        seen += "${request.url.encodedPath} ${request.header("Authorization").orEmpty()}"
        val (code, body) = answer(request)
        Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message("")
            .body(body.toResponseBody()).build()
    }).build())

    private fun jwt(exp: Long): String {
        val payload = JSONObject().put("exp", exp).toString().toByteArray()
        // Only the middle segment carries data: URL-safe Base64 with no padding or line breaks,
        // the form a JWT payload takes. The first and last segments are fixed letters.
        return "h." + Base64.encodeToString(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) + ".s"
    }

    /**
     * Seconds since the epoch, the same unit as the exp claim.
     */
    private val now get() = System.currentTimeMillis() / 1000

    @Before
    fun servers() {
        System.setProperty("vibre.baseUrl", "http://api.test")
        System.setProperty("vibre.authUrl", "http://auth.test")
    }

    @Test
    fun tokenExpiryHasAMinuteOfMargin() {
        val api = api()
        // With no saved session the token counts as expired. The next cases show that an exp 30 s
        // ahead still counts as expired and one 600 s ahead does not. A token that cannot be
        // parsed is not treated as expired.
        assertTrue(api.isAccessTokenExpired())
        session.saveSession(jwt(now - 10), "r", null, null)
        assertTrue(api.isAccessTokenExpired())
        session.saveSession(jwt(now + 30), "r", null, null)
        assertTrue(api.isAccessTokenExpired())
        session.saveSession(jwt(now + 600), "r", null, null)
        assertFalse(api.isAccessTokenExpired())
        session.saveSession("not-a-jwt", "r", null, null)
        assertFalse(api.isAccessTokenExpired())
    }

    @Test
    fun unauthorizedCallRefreshesAndRetriesElseFailsAsAuthFailure() {
        val fresh = jwt(now + 3600)
        session.saveSession(jwt(now - 10), "r1", "a@b.c", "u")
        var refreshes = 0
        // The first refresh attempt gets 500 and later attempts get a new token with refresh token
        // r2. Only requests that carry that new token get the list; every other request gets 401.
        answer = { request ->
            when {
                request.url.encodedPath == "/auth/v1/token" -> if (++refreshes == 1) 500 to "{}" else
                    200 to JSONObject().put("access_token", fresh).put("refresh_token", "r2").toString()
                request.header("Authorization") == "Bearer $fresh" -> 200 to """{"conversations":[]}"""
                else -> 401 to """{"error":"unauthorized"}"""
            }
        }
        // the refresh before the call fails, the call gets 401, the refresh after it works
        assertEquals(emptyList<Any>(), runBlocking { api().listConversations() }.getOrThrow())
        // The last request carried the refreshed token, and the new refresh token was stored.
        assertEquals("Bearer $fresh", seen.last().substringAfter(" "))
        assertEquals("r2", session.refreshToken)

        session.saveSession(jwt(now - 10), "r3", null, null)
        // Every refresh now gets 400 and every call gets 401, so the error that comes back must be
        // one that isAuthFailure recognises.
        answer = { request -> if (request.url.encodedPath == "/auth/v1/token") 400 to "{}" else 401 to """{"error":"unauthorized"}""" }
        val failure = runBlocking { api().listConversations() }.exceptionOrNull()!!
        assertTrue(isAuthFailure(failure.message))
    }

    @Test
    fun streamedReplyIsReadChunkByChunkAndErrorsAreNamed() {
        session.saveSession(jwt(now + 3600), "r", null, null)
        val chunk = { text: String, finish: String? ->
            "data: " + JSONObject().put("choices", org.json.JSONArray().put(JSONObject()
                .put("delta", JSONObject().put("content", text)).put("finish_reason", finish ?: JSONObject.NULL)))
        }
        // The body mixes a comment line, a malformed data line, a blank line and a chunk that
        // arrives after finish_reason stop. Only "Hel" and "lo" may reach the callback and the
        // result.
        answer = {
            200 to listOf(": keep-alive", "data: {broken", chunk("Hel", null), "", chunk("lo", "stop"), chunk("after the end", null))
                .joinToString("\n")
        }
        val deltas = mutableListOf<String>()
        val history = listOf(ChatMessage("user", "hi"))
        assertEquals("Hello", runBlocking { api().streamChat(history, "companion-fast") { deltas += it } }.getOrThrow())
        assertEquals(listOf("Hel", "lo"), deltas)

        // A [DONE] marker also ends the reading, so the "B" that follows it is dropped.
        answer = { 200 to listOf(chunk("A", null), "data: [DONE]", chunk("B", null)).joinToString("\n") }
        assertEquals("A", runBlocking { api().streamChat(history, "companion-fast") {} }.getOrThrow())

        // For 402 replies, a known error code maps to a user-facing message and an unknown code
        // passes through unchanged. A body that is not JSON falls back to chat_failed_ followed by
        // the status code.
        val errors = listOf(
            """{"error":"free_message_limit"}""" to "You've reached your free message limit. Upgrade to Pro to keep chatting.",
            """{"error":"subscription_required"}""" to "subscription_required",
            "not json" to "chat_failed_402",
        )
        for ((body, message) in errors) {
            answer = { 402 to body }
            assertEquals(message, runBlocking { api().streamChat(history, "companion-fast") {} }.exceptionOrNull()!!.message)
        }
    }

    @Test
    fun authFailuresAreToldFromOtherErrors() {
        listOf("unauthorized", "Session expired — sign in again", "invalid_token", "JWT expired").forEach {
            assertTrue(it, isAuthFailure(it))
        }
        listOf(null, "", "subscription_required", "http_500").forEach { assertFalse(isAuthFailure(it)) }
    }

    @Test
    fun errorLogIsAppendedAndKeptBounded() {
        // 60 entries of about 2 000 characters each add up to roughly 120 000, above the 100 000
        // limit. The oldest text must therefore be dropped, leaving entry 59 last and entry 0
        // gone.
        repeat(60) { ErrorLog.write(context, "test", "entry $it", "d".repeat(2000)) }
        val log = File(ErrorLog.path(context)).readText()
        assertTrue(log.length <= 100_000)
        assertTrue(log.trimEnd().endsWith("[test] entry 59 | " + "d".repeat(2000)))
        assertFalse(log.contains("entry 0 |"))
    }
}
