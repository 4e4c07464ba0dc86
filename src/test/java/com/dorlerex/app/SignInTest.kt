/*
 * Tests the sign-in screen, email sign-in, Google sign-in returning through an app link, and the
 * checks on that link. startGoogleSignIn clicks the button and returns the address the app opened.
 * That address has a state parameter, which the tests expect the returning link to match. Each
 * launch after a destroyed activity starts from what SessionStore kept.
 */
package com.dorlerex.app

import android.net.Uri
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {
    private fun startGoogleSignIn(): Uri {
        click("Continue with Google")
        return Uri.parse(nextStartedUri())
    }

    @Test
    fun startShowsSignInThenTheChatOfAStoredSession() {
        launch()
        assertTrue(shown("Continue with Google"))
        // The first activity is torn down so that the next launch reads the newly stored session.
        controller.pause().stop().destroy()

        storeSession()
        launch()
        waitFor("What can I help with?")
        // with no conversation yet, bootstrap created one
        compose.waitUntil(15_000) { conversationsOnServer().size == 1 }
    }

    @Test
    fun emailSignInShowsErrorsThenSignsIn() {
        launch()
        // Tries to sign in with both fields empty.
        click("Sign in")
        waitFor("Email and password are required")
        signIn(password = "wrong")
        waitFor("Invalid login credentials")
        signIn()
        waitFor("What can I help with?")
        assertEquals(EMAIL, activity.session.email)
    }

    @Test
    fun googleSignInReturnsThroughTheAppLink() {
        launch()
        val start = startGoogleSignIn()
        assertEquals("${server.url}/auth/mobile/google", start.toString().substringBefore("?"))
        // the stand-in's sign-in page redirects to the app link
        val client = OkHttpClient.Builder().followRedirects(false).build()
        // Redirects are not followed, so the Location header, which is the app link carrying the
        // code, can be read and delivered by hand.
        val callback = client.newCall(Request.Builder().url(start.toString()).build()).execute().use { it.header("Location")!! }
        assertTrue(callback.startsWith("https://app-host.example/auth/app/callback?code="))
        deliver(callback)
        waitFor("What can I help with?")
        assertEquals(EMAIL, activity.session.email)
        // A completed sign-in must clear the stored PKCE code verifier.
        assertNull(activity.session.oauthCodeVerifier)
    }

    @Test
    fun signInReturnIsChecked() {
        launch()
        val state = startGoogleSignIn().getQueryParameter("state")
        // A return with a state but no code counts as incomplete. A return with a different state
        // is a mismatch, and it clears the stored state.
        deliver("https://app-host.example/auth/app/callback?state=$state")
        waitFor("Google sign-in incomplete")
        deliver("https://app-host.example/auth/app/callback?code=abc&state=other")
        waitFor("Google sign-in state mismatch")
        assertNull(activity.session.oauthState)

        // tokens for a sign-in this app did not start are ignored
        val tokens = passwordGrant()
        // A token fragment with no state, as if it came from a sign-in this app did not start.
        val link = "vibre://auth#access_token=${tokens.getString("access_token")}&refresh_token=${tokens.getString("refresh_token")}"
        deliver(link)
        assertFalse(activity.session.isLoggedIn())

        val next = startGoogleSignIn().getQueryParameter("state")
        // the app was closed while the browser was open: the link starts it
        controller.pause().stop().destroy()
        // The same tokens, now with the state of a sign-in the app did start, are accepted even
        // when the link launches the app.
        launch("$link&state=$next")
        waitFor("What can I help with?")
        assertEquals(EMAIL, activity.session.email)
    }

    @Test
    fun createAccountOpensTheSignUpPage() {
        launch()
        click("Create account")
        assertEquals("https://companion.example/signup", nextStartedUri())
    }
}
