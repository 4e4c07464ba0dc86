/*
 * Stand-in for the app's backend, which can't be had here: the auth service (password and refresh
 * grants, /auth/v1/user), the Google sign-in start/redirect/exchange, conversations, uploads, the
 * streamed chat and billing. It keeps real state in memory: JWT access tokens that expire, rotating
 * refresh tokens, PKCE checks, per-user conversations, stored uploads and a free-message allowance.
 * The chat reply stands in for a model: it is computed from the request. Billing always answers
 * unpaid. Built with the tests; the tests and the start command run it on 127.0.0.1.
 */
package com.dorlerex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class StubServer(
    accounts: Map<String, String>,
    private val googleEmail: String = accounts.keys.first(),
    private val tokenLifetimeSeconds: Long = 3600,
) : AutoCloseable {
    class User(val id: String, val email: String, val password: String, var freeMessagesLeft: Int = FREE_MESSAGES)
    class StoredConversation(val id: String, var title: String, var model: String, var messages: JSONArray, var updated: Long)

    private val users = accounts.mapValues { (email, password) -> User(UUID.randomUUID().toString(), email, password) }
    private val refreshTokens = HashMap<String, String>()
    private val rotatedTokens = HashMap<String, Pair<String, Long>>()
    private val pendingOAuth = HashMap<String, String>()
    private val oauthCodes = HashMap<String, Pair<String, String>>()
    val conversations = HashMap<String, LinkedHashMap<String, StoredConversation>>()
    private val uploads = HashMap<String, Pair<String, ByteArray>>()
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private var clock = 0L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): StubServer {
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server.createContext("/") { ex -> runCatching { route(ex) }.onFailure { send(ex, 500, JSONObject().put("error", it.toString())) }; ex.close() }
        server.start()
        return this
    }

    /** Points the app's server settings (read by VibreApi and StartGoogleOAuth) at this server. */
    fun useForApp(): StubServer {
        System.setProperty("vibre.baseUrl", url)
        System.setProperty("vibre.authUrl", url)
        System.setProperty("vibre.webUrl", url)
        return this
    }

    override fun close() = server.stop(0)

    fun user(email: String): User = users.getValue(email)

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = parseQuery(ex.requestURI.rawQuery)
        val method = ex.requestMethod
        when {
            path == "/auth/v1/token" -> json(ex) { tokenGrant(query["grant_type"], JSONObject(body(ex))) }
            path == "/auth/v1/user" -> json(ex) {
                val user = bearerUser(ex) ?: return@json 401 to JSONObject().put("msg", "invalid_token")
                200 to JSONObject().put("", user.id).put("email", user.email)
            }
            path == "/api/auth/mobile-oauth/start" -> json(ex) { oauthStart(JSONObject(body(ex))) }
            path == "/auth/mobile/google" -> googleRedirect(ex, query["state"].orEmpty())
            path == "/api/auth/mobile-oauth/exchange" -> json(ex) { oauthExchange(JSONObject(body(ex))) }
            path.startsWith("/uploads/") -> synchronized(this) { uploads[path.removePrefix("/uploads/")] }
                ?.let { (type, bytes) -> sendBytes(ex, 200, type, bytes) } ?: send(ex, 404, JSONObject().put("error", "not_found"))
            path == "/billing/checkout" -> sendBytes(ex, 200, "text/html", CHECKOUT_PAGE.toByteArray())
            path.startsWith("/api/") -> {
                val user = bearerUser(ex) ?: return send(ex, 401, JSONObject().put("error", "unauthorized"))
                if (path == "/api/chat" && method == "POST") return chat(ex, user, JSONObject(body(ex)))
                json(ex) { api(method, path, user, ex) }
            }
            else -> send(ex, 404, JSONObject().put("error", "not_found"))
        }
    }

    private fun tokenGrant(grant: String?, body: JSONObject): Pair<Int, JSONObject> {
        val user = when (grant) {
            "password" -> {
                val email = body.optString("email").trim()
                val password = body.optString("password")
                if (email.isEmpty() || password.isEmpty()) return 400 to error("Email and password are required")
                users[email]?.takeIf { it.password == password } ?: return 400 to error("Invalid login credentials")
            }
            "refresh_token" -> {
                // A refresh token rotates on use; like the real auth service, a just-rotated one stays
                // good for a short reuse interval, so that concurrent refreshes of one client all work.
                val token = body.optString("refresh_token")
                val now = System.currentTimeMillis()
                val email = refreshTokens.remove(token)?.also { rotatedTokens[token] = it to now }
                    ?: rotatedTokens[token]?.takeIf { now - it.second < REUSE_INTERVAL_MS }?.first
                email?.let { users[it] } ?: return 400 to error("Invalid Refresh Token")
            }
            else -> return 400 to error("unsupported_grant_type")
        }
        return 200 to session(user).put("user", JSONObject().put("id", user.id).put("", user.id).put("email", user.email))
    }

    private fun oauthStart(body: JSONObject): Pair<Int, JSONObject> {
        val state = body.optString("state")
        val challenge = body.optString("codeChallenge")
        if (state.isBlank() || challenge.isBlank()) return 400 to JSONObject().put("message", "state and codeChallenge are required")
        pendingOAuth[state] = challenge
        return 200 to JSONObject().put("ok", true)
    }

    /** The page the custom tab opens: Google's consent stands in as an immediate redirect to the app link. */
    private fun googleRedirect(ex: HttpExchange, state: String) {
        val code = token()
        val known = synchronized(this) {
            pendingOAuth.containsKey(state).also { if (it) oauthCodes[code] = state to googleEmail }
        }
        if (!known) return send(ex, 400, JSONObject().put("message", "unknown_state"))
        ex.responseHeaders.add("Location", "https://app-host.example/auth/app/callback?code=$code&state=${URLEncoder.encode(state, "UTF-8")}")
        ex.sendResponseHeaders(302, -1)
    }

    private fun oauthExchange(body: JSONObject): Pair<Int, JSONObject> {
        val (state, email) = oauthCodes.remove(body.optString("code")) ?: return 400 to JSONObject().put("message", "invalid_code")
        if (state != body.optString("state")) return 400 to JSONObject().put("message", "state_mismatch")
        val challenge = pendingOAuth.remove(state) ?: return 400 to JSONObject().put("message", "unknown_state")
        val verifier = body.optString("codeVerifier")
        val computed = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        if (computed != challenge) return 400 to JSONObject().put("message", "pkce_verification_failed")
        val user = users.getValue(email)
        return 200 to session(user).put("email", user.email).put("userId", user.id)
    }

    private fun api(method: String, path: String, user: User, ex: HttpExchange): Pair<Int, JSONObject> {
        val mine = conversations.getOrPut(user.id) { LinkedHashMap() }
        val id = path.removePrefix("/api/conversations/").takeIf { path.startsWith("/api/conversations/") }
        return when {
            path == "/api/auth/android/attest" -> 200 to JSONObject().put("attest_token", token())
            path == "/api/billing/status" -> 200 to JSONObject()
                .put("canAccessInference", user.freeMessagesLeft > 0)
                .put("canChat", user.freeMessagesLeft > 0)
                .put("hasActiveSubscription", false)
                .put("emailVerified", true)
                .put("subscription", JSONObject().put("status", "none"))
                .put("plan", JSONObject().put("name", "Free"))
                .put("androidFreeMessagesRemaining", user.freeMessagesLeft)
            path == "/api/billing/checkout" -> 200 to JSONObject().put("url", "$url/billing/checkout?user=${user.id}")
            path == "/api/conversations" && method == "GET" -> 200 to JSONObject().put(
                "conversations",
                JSONArray(mine.values.sortedByDescending { it.updated }.map { summary(it) }),
            )
            path == "/api/conversations" && method == "POST" -> {
                val model = JSONObject(body(ex)).optString("model").ifBlank { "companion-fast" }
                val conv = StoredConversation(token(), "New chat", model, JSONArray(), ++clock)
                mine[conv.id] = conv
                200 to JSONObject().put("conversation", summary(conv))
            }
            id != null -> {
                val conv = mine[id] ?: return 404 to JSONObject().put("error", "not_found")
                when (method) {
                    "GET" -> 200 to JSONObject().put("conversation", summary(conv).put("messages", conv.messages))
                    "PUT" -> {
                        val body = JSONObject(body(ex))
                        conv.title = body.optString("title", conv.title)
                        conv.model = body.optString("model", conv.model)
                        conv.messages = body.optJSONArray("messages") ?: conv.messages
                        conv.updated = ++clock
                        200 to JSONObject().put("ok", true)
                    }
                    "DELETE" -> {
                        mine.remove(id)
                        200 to JSONObject().put("ok", true)
                    }
                    else -> 405 to JSONObject().put("error", "method_not_allowed")
                }
            }
            path == "/api/upload" && method == "POST" -> upload(ex)
            else -> 404 to JSONObject().put("error", "not_found")
        }
    }

    private fun upload(ex: HttpExchange): Pair<Int, JSONObject> {
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        if (boundary.isBlank()) return 400 to JSONObject().put("error", "multipart_required")
        val raw = ex.requestBody.readBytes()
        // ISO-8859-1 maps each byte to one char, so offsets in the text are offsets in the bytes
        val text = String(raw, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").firstOrNull { it.contains("name=\"file\"") }
            ?: return 400 to JSONObject().put("error", "file_required")
        val headerEnd = part.indexOf("\r\n\r\n")
        val headers = part.substring(0, headerEnd)
        val type = Regex("Content-Type: *([^\r\n]+)", RegexOption.IGNORE_CASE).find(headers)?.groupValues?.get(1) ?: "application/octet-stream"
        val bytes = part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        if (bytes.isEmpty()) return 400 to JSONObject().put("error", "empty_file")
        val name = token()
        uploads[name] = type to bytes
        return 200 to JSONObject().put("url", "$url/uploads/$name").put("contentType", type)
    }

    /** Streams the stand-in model's reply as server-sent events, spending one free message. */
    private fun chat(ex: HttpExchange, user: User, body: JSONObject) {
        val messages = body.optJSONArray("messages") ?: JSONArray()
        val lastUser = (messages.length() - 1 downTo 0).map { messages.getJSONObject(it) }
            .firstOrNull { it.optString("role") == "user" }?.optString("content")
            ?: return send(ex, 400, JSONObject().put("error", "no_user_message"))
        val allowed = synchronized(this) { (user.freeMessagesLeft > 0).also { if (it) user.freeMessagesLeft-- } }
        if (!allowed) return send(ex, 402, JSONObject().put("error", "subscription_required"))
        val model = body.optString("model").ifBlank { "companion-fast" }
        val words = lastUser.split(Regex("\\s+")).filter { it.isNotBlank() }
        val reply = "($model) You wrote ${words.size} words. Reversed: ${words.reversed().joinToString(" ").take(300)}"
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { out ->
            fun event(data: String) {
                out.write("data: $data\n\n".toByteArray())
                out.flush()
            }
            Regex("\\S+\\s*").findAll(reply).forEach { piece ->
                event(JSONObject().put("choices", JSONArray().put(JSONObject()
                    .put("delta", JSONObject().put("content", piece.value))
                    .put("finish_reason", JSONObject.NULL))).toString())
            }
            event(JSONObject().put("choices", JSONArray().put(JSONObject().put("delta", JSONObject()).put("finish_reason", "stop"))).toString())
            event("[DONE]")
        }
    }

    private fun session(user: User): JSONObject {
        val refresh = token()
        refreshTokens[refresh] = user.email
        return JSONObject().put("access_token", jwt(user)).put("refresh_token", refresh)
    }

    private fun jwt(user: User): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val header = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val exp = System.currentTimeMillis() / 1000 + tokenLifetimeSeconds
        val payload = enc.encodeToString(JSONObject().put("sub", user.id).put("email", user.email).put("exp", exp).toString().toByteArray())
        return "$header.$payload.${enc.encodeToString(sign("$header.$payload"))}"
    }

    /** The user of a valid, unexpired bearer token, or null. */
    private fun bearerUser(ex: HttpExchange): User? {
        val parts = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").split(".")
        if (parts.size != 3) return null
        val expected = Base64.getUrlEncoder().withoutPadding().encodeToString(sign("${parts[0]}.${parts[1]}"))
        if (!MessageDigest.isEqual(expected.toByteArray(), parts[2].toByteArray())) return null
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        if (claims.optLong("exp") <= System.currentTimeMillis() / 1000) return null
        return users[claims.optString("email")]
    }

    private fun sign(data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray())

    private fun summary(conv: StoredConversation) = JSONObject().put("", conv.id).put("title", conv.title).put("model", conv.model)

    private fun error(description: String) = JSONObject().put("error", "invalid_grant").put("error_description", description)

    private fun token(): String = UUID.randomUUID().toString().replace("-", "")

    private fun body(ex: HttpExchange): String = ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { "=" in it }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun json(ex: HttpExchange, handler: () -> Pair<Int, JSONObject>) {
        val (code, body) = synchronized(this) { handler() }
        send(ex, code, body)
    }

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) = sendBytes(ex, code, "application/json", body.toString().toByteArray())

    private fun sendBytes(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** The fixed free-message allowance of every account; nothing here raises it. */
        const val FREE_MESSAGES = 3
        private const val REUSE_INTERVAL_MS = 10_000L
        private const val CHECKOUT_PAGE = "<html><body><p>Checkout is not available in the stand-in server: every account stays unpaid.</p>" +
            "<p><a href=\"vibre://billing\">Back to the app</a></p></body></html>"
    }
}
