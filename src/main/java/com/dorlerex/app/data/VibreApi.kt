/*
 * Wraps the app's HTTP calls to the chat backend and to a separate auth server, with each public
 * suspend function switching to Dispatchers.IO and returning a Result that holds any thrown
 * exception. Sign-in methods write tokens into the shared SessionStore. Later calls read the
 * access token through authorizedBuilder, which refreshes a token near expiry and adds client,
 * integrity and attest headers. executeAuthorized sends the request, retries once after a 401, and
 * turns non-2xx replies into exceptions carrying the server's error text. Chat replies stream as
 * server-sent events, which parseSse joins into one string while passing each piece to a callback.
 */
package com.dorlerex.app.data

import android.content.Context
import android.util.Base64
import android.util.Log
import com.dorlerex.app.SessionStore
import com.dorlerex.app.security.PlayIntegrityHelper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * OkHttp's read timeout applies to each read rather than the whole call, so 180 seconds is the
 * longest silence a streamed chat reply may have before the call fails.
 */
class VibreApi(
    context: Context,
    internal val session: SessionStore,
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * Keeps the application context instead of the given one, so a short-lived Context passed in
     * is not held by this long-lived object; it is used only for Play Integrity token requests.
     */
    private val appContext = context.applicationContext
    /**
     * trimEnd strips trailing whitespace only, and every path appended later starts with a slash,
     * so the property value should not end with one.
     */
    private val baseUrl = System.getProperty("vibre.baseUrl", "https://chat-app.example").trimEnd()
    /**
     * Password login, the Google token check and token refresh go to this host instead of baseUrl.
     */
    private val supabaseUrl = System.getProperty("vibre.authUrl", "").trimEnd()
    private val anonKey = ""

    internal val jsonType = "application/json; charset=utf-8".toMediaType()
    @Volatile
    private var cachedAttestToken: Pair<String, Long>? = null
    /**
     * 8 minutes = 480,000 ms.
     */
    private val attestTtlMs = 8 * 60 * 1000L

    /**
     * Returns the cached token while it is younger than attestTtlMs; otherwise it POSTs an empty
     * JSON object with the current bearer token and caches a non-blank attest_token. Every failure
     * (no access token, network error, non-2xx, bad JSON, blank token) yields null without
     * touching the cache, so the next call tries again. Example: cached at t, a call at t +
     * 479,999 ms reuses it, and a call at t + 480,000 ms fetches anew. The request is built
     * directly, not through authorizedBuilder, so fetching it does not recurse.
     */
    private fun serverAttestToken(): String? {
        val now = System.currentTimeMillis()
        cachedAttestToken?.let { (token, stored) ->
            if (now - stored < attestTtlMs) return token
        }
        return runCatching {
            // This return null leaves serverAttestToken itself, not just the runCatching block.
            val bearer = session.accessToken ?: return null
            val body = JSONObject().toString().toRequestBody(jsonType)
            val req = Request.Builder()
                .url("${baseUrl}/api/auth/android/attest")
                .addHeader("Authorization", "Bearer $bearer")
                .addHeader("Content-Type", "application/json")
                .addHeader("X-Vibre-Client", "android")
                .addHeader("X-Vibre-Android-Attest", "")
                .post(body)
                .build()
            client.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty()
                if (!res.isSuccessful) return null
                // optString yields an empty string for a missing key, which takeIf turns into
                // null. The cached time is `now`, read before the request, so the TTL counts from
                // the moment the call began.
                JSONObject(text).optString("attest_token").takeIf { it.isNotBlank() }
                    ?.also { cachedAttestToken = it to now }
            }
        }.getOrNull()
    }
    /**
     * 4 minutes = 240,000 ms, half the attest token lifetime.
     */
    private val integrityTtlMs = 4 * 60 * 1000L
    @Volatile
    private var cachedIntegrity: Pair<String, Long>? = null

    // Caches the Play Integrity token so one token can serve several API calls; the nonce is only sent with a fresh token.
    private fun integrityHeaders(): Pair<String?, String?> {
        // Play Integrity is off while the enforcement flag is blank.
        if ("".isBlank()) return null to null
        val now = System.currentTimeMillis()
        cachedIntegrity?.let { (token, stored) ->
            if (now - stored < integrityTtlMs) return token to null
        }
        val nonce = PlayIntegrityHelper.randomNonce()
        // A failed token request returns no headers and leaves any older cache entry as it was.
        val token = PlayIntegrityHelper.requestToken(appContext, nonce) ?: return null to null
        cachedIntegrity = token to now
        return token to nonce
    }

    /**
     * Exchanges email and password for a session at the auth server and stores the tokens and user
     * in SessionStore. Only the email is trimmed; the password is sent exactly as given.
     */
    suspend fun login(email: String, password: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject()
                .put("email", email.trim())
                .put("password", password)
            val req = Request.Builder()
                .url("$supabaseUrl/auth/v1/token?grant_type=password")
                .addHeader("apikey", anonKey)
                .addHeader("Content-Type", "application/json")
                .post(body.toString().toRequestBody(jsonType))
                .build()
            client.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty()
                // The body is parsed before the status check, so a non-JSON reply fails the Result
                // with a JSON parse error, even on a 429.
                val json = JSONObject(text)
                if (!res.isSuccessful) {
                    if (res.code == 429) {
                        throw IllegalStateException("rate_limited")
                    }
                    // Picks the first non-blank of error_description, msg, message and then the
                    // raw body. For example, a 400 with an empty JSON object `{}` gives the text
                    // `{}`, and only a blank body falls through to login_failed_<code>.
                    val err = json.optString("error_description")
                        .ifBlank { json.optString("msg") }
                        .ifBlank { json.optString("message") }
                        .ifBlank { text }
                    throw IllegalStateException(err.ifBlank { "login_failed_${res.code}" })
                }
                // The typed email is used only when the reply has no user object; a user object
                // without an email stores an empty string.
                val user = json.optJSONObject("user")
                session.saveSession(
                    json.getString("access_token"),
                    json.optString("refresh_token"),
                    user?.optString("email") ?: email.trim(),
                    user?.optString("id").orEmpty(),
                )
            }
        }
    }

    /**
     * Treats the given access token as valid only if the auth server's user endpoint accepts it,
     * then stores both tokens as given, so the refresh token may be stored as null.
     */
    suspend fun loginWithGoogleTokens(accessToken: String, refreshToken: String?): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder()
                .url("$supabaseUrl/auth/v1/user")
                .addHeader("apikey", anonKey)
                .addHeader("Authorization", "Bearer $accessToken")
                .get()
                .build()
            client.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty()
                if (!res.isSuccessful) throw IllegalStateException("Google sign-in failed (${res.code})")
                val user = JSONObject(text)
                session.saveSession(
                    accessToken,
                    refreshToken,
                    user.optString("email"),
                    user.optString(""),
                )
            }
        }
    }

    /**
     * Registers the state and code challenge with the backend before the browser sign-in starts;
     * redeemMobileOAuth must later send the matching state and code verifier. No bearer token is
     * sent, since no session exists yet.
     */
    suspend fun registerMobileOAuth(state: String, codeChallenge: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject()
                .put("provider", "google")
                .put("state", state)
                .put("codeChallenge", codeChallenge)
            val req = Request.Builder()
                .url("$baseUrl/api/auth/mobile-oauth/start")
                .addHeader("Content-Type", "application/json")
                .post(body.toString().toRequestBody(jsonType))
                .build()
            client.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty()
                if (!res.isSuccessful) {
                    // A non-JSON error body throws a JSON parse error here instead of this
                    // message. A JSON body without a message uses the raw text, and a blank result
                    // becomes oauth_start_failed.
                    throw IllegalStateException(JSONObject(text).optString("message", text).ifBlank { "oauth_start_failed" })
                }
            }
        }
    }

    /**
     * Completes the mobile OAuth flow by trading the returned code and verifier for tokens, which
     * are saved as the new session.
     */
    suspend fun redeemMobileOAuth(code: String, state: String, codeVerifier: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject()
                .put("code", code)
                .put("state", state)
                .put("codeVerifier", codeVerifier)
            val req = Request.Builder()
                .url("$baseUrl/api/auth/mobile-oauth/exchange")
                .addHeader("Content-Type", "application/json")
                .post(body.toString().toRequestBody(jsonType))
                .build()
            client.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty()
                val json = JSONObject(text)
                // optString("message", text) falls back to the raw body. A blank body never
                // reaches this line, because JSONObject("") has already thrown.
                if (!res.isSuccessful) throw IllegalStateException(json.optString("message", text))
                session.saveSession(
                    json.getString("access_token"),
                    json.optString("refresh_token"),
                    json.optString("email"),
                    json.optString("userId"),
                )
            }
        }
    }

    /**
     * Maps the billing status reply into BillingStatus; missing booleans read as false.
     */
    suspend fun billingStatus(): Result<BillingStatus> = withContext(Dispatchers.IO) {
        runCatching {
            val json = apiGet("/api/billing/status")
            val sub = json.optJSONObject("subscription")
            val plan = json.optJSONObject("plan")
            BillingStatus(
                canAccessInference = json.optBoolean("canAccessInference"),
                canChat = json.optBoolean("canChat", json.optBoolean("canAccessInference")),
                hasActiveSubscription = json.optBoolean("hasActiveSubscription"),
                emailVerified = json.optBoolean("emailVerified"),
                subscriptionStatus = sub?.optString("status"),
                planName = plan?.optString("name"),
                androidFreeMessagesRemaining = json.takeIf { it.has("androidFreeMessagesRemaining") && !it.isNull("androidFreeMessagesRemaining") }
                    ?.optInt("androidFreeMessagesRemaining"),
            )
        }
    }

    /**
     * Sends a Play purchase to the backend for verification. The reply body is discarded, so
     * success means only a 2xx status.
     */
    suspend fun verifyPlayPurchase(purchaseToken: String, productId: String = "vibre_pro"): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject()
                .put("purchaseToken", purchaseToken)
                .put("productId", productId)
                .put("packageName", "com.dorlerex.app")
            apiPost("/api/billing/play/verify", body)
            Unit
        }
    }

    /**
     * Returns the checkout URL from the reply; a reply without "url" makes getString throw, which
     * fails the Result.
     */
    suspend fun createCheckoutUrl(): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject().put("client", "android")
            val json = apiPost("/api/billing/checkout", body)
            json.getString("url")
        }
    }

    /**
     * Same request shape as createCheckoutUrl, but it returns the billing portal URL.
     */
    suspend fun createPortalUrl(): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject().put("client", "android")
            val json = apiPost("/api/billing/portal", body)
            json.getString("url")
        }
    }

    suspend fun deleteConversation(id: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // executeAuthorized returns an empty JSONObject for a blank body, so a 204 reply to
            // the delete still counts as success.
            executeAuthorized { authorizedBuilder("/api/conversations/$id").delete().build() }
            Unit
        }
    }

    suspend fun listConversations(): Result<List<Conversation>> = withContext(Dispatchers.IO) {
        runCatching {
            val json = apiGet("/api/conversations")
            // A reply without a conversations array gives an empty list instead of an error.
            val arr = json.optJSONArray("conversations") ?: JSONArray()
            buildList {
                for (i in 0 until arr.length()) {
                    val row = arr.getJSONObject(i)
                    add(
                        Conversation(
                            id = row.getString(""),
                            title = row.optString("title", "New chat"),
                            model = row.optString("model", "companion-fast"),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Unlike listConversations, this loads the messages too, and a reply without a conversation
     * object fails with a JSON error.
     */
    suspend fun getConversation(id: String): Result<Conversation> = withContext(Dispatchers.IO) {
        runCatching {
            val json = apiGet("/api/conversations/$id")
            val row = json.getJSONObject("conversation")
            Conversation(
                id = row.getString(""),
                title = row.optString("title", "New chat"),
                model = row.optString("model", "companion-fast"),
                messages = parseMessages(row.optJSONArray("messages")),
            )
        }
    }

    /**
     * The model echoed by the server wins; the requested model is used only when the reply omits
     * it.
     */
    suspend fun createConversation(model: String = "companion-fast"): Result<Conversation> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject().put("model", model)
            val json = apiPost("/api/conversations", body)
            val row = json.getJSONObject("conversation")
            Conversation(
                id = row.getString(""),
                title = row.optString("title", "New chat"),
                model = row.optString("model", model),
            )
        }
    }

    /**
     * Sends the title, model and full message list in one PUT. Attachment keys are written only
     * for non-null fields, and the reply body is ignored.
     */
    suspend fun saveConversation(id: String, title: String, model: String, messages: List<ChatMessage>): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val arr = JSONArray()
            messages.forEach { m ->
                arr.put(
                    JSONObject()
                        .put("role", m.role)
                        .put("content", m.content)
                        .apply {
                            m.attachmentUrl?.let { put("attachmentUrl", it) }
                            m.attachmentName?.let { put("attachmentName", it) }
                            m.attachmentType?.let { put("attachmentType", it) }
                        },
                )
            }
            val body = JSONObject()
                .put("title", title)
                .put("model", model)
                .put("messages", arr)
            apiPut("/api/conversations/$id", body)
            Unit
        }
    }

    /**
     * Uploads image bytes as a multipart form and returns the hosted URL as a PendingAttachment.
     */
    suspend fun uploadImage(
        bytes: ByteArray,
        contentType: String,
        fileName: String,
    ): Result<PendingAttachment> = withContext(Dispatchers.IO) {
        runCatching {
            var (code, text) = executeUpload(fileName, bytes, contentType)
            // With force = false, the refresh only runs when the local expiry check finds the
            // token stale. Otherwise it returns true at once, and the retry sends the current
            // token again.
            if (code == 401 && refreshSessionIfNeeded(force = false)) {
                val retry = executeUpload(fileName, bytes, contentType)
                code = retry.first
                text = retry.second
            }
            if (code !in 200..299) {
                // Prefers "error", then "message", then the raw body; a non-JSON body is used as
                // is. A blank result becomes upload_failed_<code>.
                val err = runCatching {
                    JSONObject(text).optString("error").ifBlank { JSONObject(text).optString("message", text) }
                }.getOrElse { text }
                throw IllegalStateException(err.ifBlank { "upload_failed_$code" })
            }
            val json = JSONObject(text)
            PendingAttachment(
                kind = PendingAttachment.Kind.IMAGE,
                displayName = fileName,
                url = json.getString("url"),
                contentType = json.optString("contentType", contentType),
            )
        }
    }

    /**
     * Refreshes the token first if it is near expiry, ignoring whether the refresh worked, then
     * requires some access token. Unlike authorizedBuilder, it adds no attest token and no
     * Content-Type header; OkHttp takes the multipart type and boundary from the body.
     */
    private fun buildUpload(fileName: String, bytes: ByteArray, contentType: String): Request {
        if (isAccessTokenExpired()) {
            refreshSessionIfNeeded(true)
        }
        val accessToken = session.accessToken ?: throw IllegalStateException("unauthorized")
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, bytes.toRequestBody(contentType.toMediaType()))
            .build()
        return Request.Builder()
            .url("$baseUrl/api/upload")
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("Accept", "application/json")
            .addHeader("X-Vibre-Client", "android")
            .addHeader("X-Vibre-Android-Attest", "")
            .post(body)
            .apply {
                val (play, nonce) = integrityHeaders()
                if (!play.isNullOrBlank()) {
                    addHeader("X-Vibre-Play-Integrity", play)
                    if (!nonce.isNullOrBlank()) addHeader("X-Vibre-Integrity-Nonce", nonce)
                }
            }
            .build()
    }

    /**
     * Builds a new request on each call, so the retry in uploadImage picks up a token saved by a
     * refresh in between.
     */
    private fun executeUpload(fileName: String, bytes: ByteArray, contentType: String): Pair<Int, String> {
        client.newCall(buildUpload(fileName, bytes, contentType)).execute().use { res ->
            return res.code to res.body?.string().orEmpty()
        }
    }

    /**
     * Sends the conversation to the chat endpoint and streams the reply. onDelta is called on the
     * IO thread for each text piece, and the Result holds the full text. The token is read
     * directly, without the expiry check or 401 retry that executeAuthorized uses.
     */
    suspend fun streamChat(
        messages: List<ChatMessage>,
        model: String,
        onDelta: (String) -> Unit,
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val payloadMessages = JSONArray()
            messages.forEach { m ->
                payloadMessages.put(
                    JSONObject()
                        .put("role", m.role)
                        .put("content", m.content)
                        .put("blocks", JSONArray().put(JSONObject().put("type", "text").put("text", m.content)))
                        .apply {
                            m.attachmentUrl?.let { put("attachmentUrl", it) }
                            m.attachmentName?.let { put("attachmentName", it) }
                            m.attachmentType?.let { put("attachmentType", it) }
                        },
                )
            }
            val chatBody = JSONObject()
                .put("messages", payloadMessages)
                .put("model", model)
            val accessToken = session.accessToken ?: throw IllegalStateException("unauthorized")
            val req = Request.Builder()
                .url("$baseUrl/api/chat")
                .addHeader("Authorization", "Bearer $accessToken")
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "text/event-stream")
                .addHeader("X-Vibre-Client", "android")
                .addHeader("X-Vibre-Android-Attest", "")
                .apply {
                    val (play, nonce) = integrityHeaders()
                    if (!play.isNullOrBlank()) {
                        addHeader("X-Vibre-Play-Integrity", play)
                        if (!nonce.isNullOrBlank()) addHeader("X-Vibre-Integrity-Nonce", nonce)
                    }
                }
                .post(chatBody.toString().toRequestBody(jsonType))
                .build()

            client.newCall(req).execute().use { res ->
                if (!res.isSuccessful) {
                    val text = res.body?.string().orEmpty()
                    // A non-JSON error body becomes an empty error string here, so the message
                    // falls through to chat_failed_<code>.
                    val err = runCatching { JSONObject(text).optString("error") }.getOrDefault("")
                    throw IllegalStateException(
                        when {
                            // Both server codes map to the same upgrade prompt.
                            err == "insufficient_credits" || err == "free_message_limit" ->
                                "You've reached your free message limit. Upgrade to Pro to keep chatting."
                            err.isNotBlank() -> err
                            else -> "chat_failed_${res.code}"
                        },
                    )
                }
                // parseSse runs inside use, so the response and its stream close once parsing
                // stops, whether it ends normally or by exception.
                parseSse(res, onDelta)
            }
        }
    }

    /**
     * Reads the event stream line by line and keeps only data: lines with a payload. It stops at
     * [DONE], at a non-blank finish_reason or at the end of the stream, and skips payloads that
     * are not JSON or have no choices. Example: a data line with a delta content of "Hi", then one
     * with " there" and finish_reason "stop", calls onDelta twice and returns "Hi there".
     */
    internal fun parseSse(res: Response, onDelta: (String) -> Unit): String {
        val reader = res.body?.byteStream()?.bufferedReader() ?: throw IllegalStateException("empty_body")
        val full = StringBuilder()
        var line: String?
        while (true) {
            line = reader.readLine() ?: break
            val trimmed = line.trim()
            if (!trimmed.startsWith("data:")) continue
            val payload = trimmed.removePrefix("data:").trim()
            if (payload.isEmpty()) continue
            if (payload == "[DONE]") break
            val chunk = runCatching { JSONObject(payload) }.getOrNull() ?: continue
            val choices = chunk.optJSONArray("choices") ?: continue
            // Only the first choice is read; any other choices in a chunk are ignored.
            val choice = choices.optJSONObject(0) ?: continue
            val delta = choice.optJSONObject("delta")?.optString("content").orEmpty()
            if (delta.isNotEmpty()) {
                full.append(delta)
                onDelta(delta)
            }
            // isNull is true for a missing key and for JSON null. Checking it first keeps a JSON
            // null, which optString would return as text, from ending the stream.
            if (!choice.isNull("finish_reason") && choice.optString("finish_reason").isNotBlank()) break
        }
        return full.toString()
    }

    /**
     * A null array gives an empty list. A missing role reads as assistant, and attachment fields
     * are not read back.
     */
    private fun parseMessages(arr: JSONArray?): List<ChatMessage> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val m = arr.getJSONObject(i)
                add(ChatMessage(role = m.optString("role", "assistant"), content = m.optString("content")))
            }
        }
    }

    /**
     * apiGet, apiPost and apiPut pass a builder lambda, not a built Request, so executeAuthorized
     * can rebuild the request with fresh headers if it retries.
     */
    private fun apiGet(path: String): JSONObject {
        return executeAuthorized {
            authorizedBuilder(path)
                .get()
                .build()
        }
    }

    private fun apiPost(path: String, body: JSONObject): JSONObject {
        return executeAuthorized {
            authorizedBuilder(path)
                .post(body.toString().toRequestBody(jsonType))
                .build()
        }
    }

    private fun apiPut(path: String, body: JSONObject): JSONObject {
        return executeAuthorized {
            authorizedBuilder(path)
                .put(body.toString().toRequestBody(jsonType))
                .build()
        }
    }

    /**
     * Makes blocking network calls, a refresh when the token is near expiry and an attest fetch
     * when that cache is stale, so it must run off the main thread. If the refresh fails but an
     * old token is still stored, that old token is sent. With no token at all it throws
     * "unauthorized".
     */
    internal fun authorizedBuilder(path: String): Request.Builder {
        if (isAccessTokenExpired()) {
            refreshSessionIfNeeded(true)
        }
        val accessToken = session.accessToken ?: throw IllegalStateException("unauthorized")
        return Request.Builder()
            .url("$baseUrl$path")
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "application/json")
            .addHeader("X-Vibre-Client", "android")
            .addHeader("X-Vibre-Android-Attest", "")
            .apply {
                val (play, nonce) = integrityHeaders()
                if (!play.isNullOrBlank()) {
                    addHeader("X-Vibre-Play-Integrity", play)
                    if (!nonce.isNullOrBlank()) addHeader("X-Vibre-Integrity-Nonce", nonce)
                }
                // Runs after the refresh step above, so the attest request uses the newest stored
                // token. A null result simply leaves the header off.
                val attest = serverAttestToken()
                if (attest != null) {
                    addHeader("X-Vibre-Attest-Token", attest)
                }
            }
    }

    /** True if there is no access token or its JWT exp is within [skewSeconds] of now. */
    fun isAccessTokenExpired(skewSeconds: Long = 60L): Boolean {
        val token = session.accessToken ?: return true
        // A token whose expiry cannot be decoded counts as not expired. Example: with exp = 1,000
        // and the default 60-second skew, the token reads as expired from second 940 onward.
        val exp = jwtExpEpochSeconds(token) ?: return false
        val now = System.currentTimeMillis() / 1000L
        return now >= exp - skewSeconds
    }

    /**
     * Decodes the JWT payload, the second dot-separated part, from base64url by mapping - and _ to
     * + and / and restoring padding. Example: a 22-character payload gets (4 - 22 % 4) % 4 = 2
     * equals signs, and a 24-character one gets 0. A missing or non-positive exp, or any decoding
     * failure, gives null.
     */
    private fun jwtExpEpochSeconds(jwt: String): Long? = runCatching {
        val parts = jwt.split(".")
        if (parts.size < 2) return null
        val payload = parts[1].replace('-', '+').replace('_', '/')
        val pad = (4 - payload.length % 4) % 4
        val json = String(Base64.decode(payload + "=".repeat(pad), Base64.DEFAULT), Charsets.UTF_8)
        JSONObject(json).optLong("exp", 0L).takeIf { it > 0 }
    }.getOrNull()

    /**
     * Returns true without a network call when force is false and the token is not near expiry.
     * Otherwise it trades the stored refresh token for new tokens, saves them and returns true. A
     * missing refresh token, a non-2xx reply, a blank access token or any exception gives false
     * and leaves the session unchanged. It blocks the calling thread.
     */
    fun refreshSessionIfNeeded(force: Boolean = false): Boolean {
        if (!force && !isAccessTokenExpired()) return true
        val refreshToken = session.refreshToken
        if (refreshToken.isNullOrBlank()) {
            Log.e("VibreError", "refresh_skip no_refresh_token accessExpired=${isAccessTokenExpired()}")
            return false
        }
        val body = JSONObject().put("refresh_token", refreshToken).toString()
        val req = Request.Builder()
            .url("$supabaseUrl/auth/v1/token?grant_type=refresh_token")
            .addHeader("apikey", anonKey)
            .addHeader("Content-Type", "application/json")
            .post(body.toRequestBody(jsonType))
            .build()
        return runCatching {
            client.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty()
                if (!res.isSuccessful) {
                    // Only the first 400 characters of the error body are logged.
                    Log.e("VibreError", "refresh_failed http=${res.code} body=${text.take(400)}")
                    return false
                }
                val json = JSONObject(text)
                val access = json.optString("access_token")
                if (access.isBlank()) return false
                // Keeps the old refresh token when the reply does not include a new one.
                val newRefresh = json.optString("refresh_token").ifBlank { refreshToken }
                val user = json.optJSONObject("user")
                session.saveSession(
                    access,
                    newRefresh,
                    user?.optString("email") ?: session.email,
                    user?.optString("") ?: session.userId,
                )
                val exp = jwtExpEpochSeconds(access)
                Log.i("VibreError", "refresh_ok exp=$exp")
                true
            }
        }.getOrDefault(false)
    }

    /**
     * Reads the whole body inside use so the connection is released. HTTP error statuses come back
     * as data here; only transport failures throw.
     */
    private fun executeAuthorizedOnce(request: Request): Pair<Int, String> {
        client.newCall(request).execute().use { res ->
            return res.code to res.body?.string().orEmpty()
        }
    }

    /**
     * Sends the request and, on a 401, rebuilds and resends it once if refreshSessionIfNeeded
     * reports a usable session. A second 401, or any other non-2xx status, throws with the
     * server's error text. A non-JSON 2xx body throws a JSON parse error.
     */
    private fun executeAuthorized(build: () -> Request): JSONObject {
        var request = build()
        var (code, text) = executeAuthorizedOnce(request)
        if (code == 401 && refreshSessionIfNeeded(force = false)) {
            request = build()
            val retry = executeAuthorizedOnce(request)
            code = retry.first
            text = retry.second
        }
        if (code !in 200..299) {
            val err = runCatching {
                // Example: a 404 with {"message":"Not found"} throws "Not found", and a 500 with
                // an empty body throws "http_500". If "message" is also missing, the whole JSON
                // text is used.
                JSONObject(text).optString("error").ifBlank { JSONObject(text).optString("message", text) }
            }.getOrElse { text }
            throw IllegalStateException(err.ifBlank { "http_$code" })
        }
        // A blank 2xx body, such as a 204, gives an empty JSONObject so callers can still call opt
        // methods on it.
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }
}
