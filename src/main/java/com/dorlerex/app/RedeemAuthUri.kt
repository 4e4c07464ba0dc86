/*
 * Exchanges an OAuth code, state and PKCE verifier for a session, setting loggedIn or authError.
 */
package com.dorlerex.app

import androidx.compose.runtime.MutableState

suspend fun redeemAuthUri(
    activity: MainActivity,
    code: String,
    state: String,
    verifier: String,
    loggedIn: MutableState<Boolean>,
    authError: MutableState<String?>,
    authLoading: MutableState<Boolean>,
) {
    activity.api.redeemMobileOAuth(code, state, verifier)
        .onSuccess {
            // Stored PKCE data is cleared only after a successful redeem, so a failed attempt
            // keeps it.
            activity.session.clearOAuthPkce()
            loggedIn.value = true
        }
        .onFailure { authError.value = it.message ?: "Google sign-in failed" }
    authLoading.value = false
}
