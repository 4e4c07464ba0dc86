package com.dorlerex.app

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Host of the https app link that Google sign-in returns to (the manifest names it too). */
internal const val AUTH_CALLBACK_HOST = "app-host.example"

/**
 * Finishes a Google sign-in that this app started: the https callback carries a code that is
 * redeemed with the stored PKCE verifier; a `vibre://auth` link carries the tokens in its fragment.
 */
internal fun handleAuthUri(
    activity: MainActivity,
    scope: CoroutineScope,
    authError: MutableState<String?>,
    authLoading: MutableState<Boolean>,
    loggedIn: MutableState<Boolean>,
    uri: Uri,
) {
    var loginError by authError
    var loginLoading by authLoading
    val isHttpsCallback =
        (uri.scheme == "https" || uri.scheme == "http") &&
            uri.host == AUTH_CALLBACK_HOST &&
            uri.path?.startsWith("/auth/app/callback") == true
    if (isHttpsCallback) {
        val code = uri.getQueryParameter("code").orEmpty()
        val state = uri.getQueryParameter("state").orEmpty()
        val verifier = activity.session.oauthCodeVerifier.orEmpty()
        val expectedState = activity.session.oauthState.orEmpty()
        if (code.isBlank() || state.isBlank() || verifier.isBlank()) {
            loginError = "Google sign-in incomplete"
            return
        }
        if (expectedState.isNotBlank() && state != expectedState) {
            loginError = "Google sign-in state mismatch"
            activity.session.clearOAuthPkce()
            return
        }
        loginLoading = true
        loginError = null
        scope.launch {
            redeemAuthUri(activity, code, state, verifier, loggedIn, authError, authLoading)
        }
        return
    }
    if (uri.scheme != "vibre" || uri.host != "auth") return
    // Only accept tokens for a sign-in that this app started
    val pendingVerifier = activity.session.oauthCodeVerifier.orEmpty()
    val pendingState = activity.session.oauthState.orEmpty()
    if (pendingVerifier.isBlank() && pendingState.isBlank()) return
    // Tokens arrive in the URI fragment as key=value pairs
    val fragment = uri.fragment.orEmpty()
    if (fragment.isBlank()) {
        loginError = "Google sign-in incomplete"
        return
    }
    val params = fragment.split("&").associate { part ->
        val i = part.indexOf("=")
        if (i < 0) part to "" else Uri.decode(part.substring(0, i)) to Uri.decode(part.substring(i + 1))
    }
    val returnedState = params["state"]
    if (returnedState != null && pendingState.isNotBlank() && returnedState != pendingState) {
        loginError = "Google sign-in state mismatch"
        activity.session.clearOAuthPkce()
        return
    }
    val access = params["access_token"].orEmpty()
    val refresh = params["refresh_token"]
    if (access.isBlank()) {
        loginError = "Google sign-in incomplete"
        return
    }
    loginLoading = true
    loginError = null
    scope.launch {
        loginWithTokens(activity, access, refresh, loggedIn, authError, authLoading)
        if (loggedIn.value) {
            activity.session.clearOAuthPkce()
        }
    }
}
