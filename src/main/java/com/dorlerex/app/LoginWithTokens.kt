/*
 * Signs in with Google access and refresh tokens, setting loggedIn on success or authError on
 * failure.
 */
package com.dorlerex.app

import androidx.compose.runtime.MutableState

suspend fun loginWithTokens(
    activity: MainActivity,
    access: String,
    refresh: String?,
    loggedIn: MutableState<Boolean>,
    authError: MutableState<String?>,
    authLoading: MutableState<Boolean>,
) {
    // A blank refresh token is passed on as null.
    activity.api.loginWithGoogleTokens(access, refresh?.takeIf { it.isNotBlank() })
        .onSuccess { loggedIn.value = true }
        .onFailure { authError.value = it.message ?: "Google sign-in failed" }
    // Runs after either outcome, so the loading flag is cleared whether sign-in worked or not.
    authLoading.value = false
}
