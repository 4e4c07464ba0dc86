package com.dorlerex.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dorlerex.app.data.VibreApi
import com.dorlerex.stubs.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the app under Robolectric against a fresh stand-in server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // The v2 rule runs the screen's coroutines on the main thread, as a device does (v1 resumed
    // them on the IO thread after a server call, so concurrent list loads could interleave).
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var server: StubServer
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val context: Application get() = ApplicationProvider.getApplicationContext()

    open val tokenLifetimeSeconds = 3600L

    @Before
    fun startServer() {
        server = StubServer(mapOf(EMAIL to PASSWORD), tokenLifetimeSeconds = tokenLifetimeSeconds).start().useForApp()
    }

    @After
    fun stopServer() = server.close()

    fun launch(link: String? = null): MainActivity {
        val intent = Intent(context, MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        compose.waitForIdle()
        return activity
    }

    fun deliver(link: String) {
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        compose.waitForIdle()
    }

    fun waitFor(text: String, substring: Boolean = false) = try {
        compose.waitUntil(15_000) { shown(text, substring) }
    } catch (e: Throwable) {
        val screen = compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .map { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() ?: it.config.getOrNull(SemanticsProperties.EditableText) }
        throw AssertionError("\"$text\" not shown; the screen shows $screen", e)
    }

    fun shown(text: String, substring: Boolean = false): Boolean =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    fun signIn(email: String = EMAIL, password: String = PASSWORD) {
        compose.onNodeWithText("Email").performTextReplacement(email)
        compose.onNodeWithText("Password").performTextReplacement(password)
        click("Sign in")
    }

    /** Signs in through the app's own VibreApi, so the app starts with a stored session. */
    fun storeSession(): VibreApi {
        val api = VibreApi(context, SessionStore(context))
        runBlocking { api.login(EMAIL, PASSWORD).getOrThrow() }
        return api
    }

    fun launchSignedIn(): MainActivity {
        storeSession()
        launch()
        // the drawer lists the conversation that bootstrap opened
        waitFor("New chat")
        settle()
        return activity
    }

    /** Waits until no server call has been under way for ten checks in a row, the screen idling between. */
    fun settle() {
        var quiet = 0
        compose.waitUntil(15_000) {
            quiet = if (activity.api.client.dispatcher.runningCallsCount() == 0) quiet + 1 else 0
            Thread.sleep(20)
            quiet >= 10
        }
    }

    fun type(text: String) {
        compose.onNodeWithText("Message").performTextInput(text)
    }

    fun send(text: String) {
        type(text)
        click("Send")
        waitFor("Reversed:", substring = true)
        settle()
    }

    fun conversationsOnServer(): List<StubServer.StoredConversation> =
        server.conversations.values.flatMap { it.values }.sortedBy { it.updated }

    /** The address of the next page the app opened (custom tab or browser). */
    fun nextStartedUri(): String {
        compose.waitUntil(15_000) { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.data.toString()
    }

    fun replyTo(text: String, model: String = "companion-fast"): String {
        val words = text.trim().split(Regex("\\s+"))
        return "($model) You wrote ${words.size} words. Reversed: ${words.reversed().joinToString(" ")}"
    }

    /** Tokens from the stand-in's password grant, as a sign-in elsewhere would get them. */
    fun passwordGrant(): JSONObject {
        val body = JSONObject().put("email", EMAIL).put("password", PASSWORD).toString()
        val request = Request.Builder().url("${server.url}/auth/v1/token?grant_type=password")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    companion object {
        const val EMAIL = "ada@example.com"
        const val PASSWORD = "correct horse"
    }
}
