/*
 * Sends the current email and password through activity.api.login and maps the returned result
 * onto the shared auth state. Success sets loggedIn, and failure stores the exception message or a
 * fixed fallback text.
 */
package com.dorlerex.app

/**
 * Handles email/password login via `api.login` and toggles auth state.
 */
internal class LoginRequestState(
    private val activity: MainActivity,
    private val email: androidx.compose.runtime.MutableState<String>,
    private val password: androidx.compose.runtime.MutableState<String>,
    private val loggedIn: androidx.compose.runtime.MutableState<Boolean>,
    private val authError: androidx.compose.runtime.MutableState<String?>,
    private val authLoading: androidx.compose.runtime.MutableState<Boolean>
) {
    internal suspend fun run() {
        activity.api.login(getEmail(email), getPassword(password)).onSuccess {
            setLoggedIn(loggedIn, true)
        }.onFailure { e ->
            setAuthError(authError, e.message ?: "Login failed")
        }
        // Runs after either result branch, so the loading flag is reset whether login succeeded or
        // failed.
        setAuthLoading(authLoading, false)
    }
}
