/*
 * Starts sign-in with Google using PKCE. It makes a verifier, its S256 challenge and an
 * independent state value, and stores the verifier and state in the session. It registers the
 * state and challenge with the backend, then opens a custom tab on the web sign-in page. On
 * failure the stored values are cleared and an error is shown. The loading flag is cleared either
 * way.
 */
package com.dorlerex.app

import androidx.compose.runtime.MutableState
import java.net.URLEncoder

internal suspend fun startGoogleOAuth(
    activity: MainActivity,
    authErrorState: MutableState<String?>,
    authLoadingState: MutableState<Boolean>,
) {
    val verifier = activity.pkceVerifier()
    val challenge = activity.pkceChallengeS256(verifier)
    // The state comes from the same generator as the verifier but is a separate value.
    val state = activity.pkceVerifier()
    activity.session.oauthCodeVerifier = verifier
    activity.session.oauthState = state
    activity.api.registerMobileOAuth(state, challenge)
        .onSuccess {
            val url =
                "${System.getProperty("vibre.webUrl", "https://app.example").trimEnd('/')}/auth/mobile/google" +
                    "?state=${URLEncoder.encode(state, "UTF-8")}"
            activity.openCustomTab(url)
        }
        .onFailure { e ->
            activity.session.clearOAuthPkce()
            authErrorState.value = e.message ?: "Could not start Google sign-in"
        }
    authLoadingState.value = false
}
