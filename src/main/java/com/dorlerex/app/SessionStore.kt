/*
 * Keeps the signed-in tokens, the profile fields and a pending Google sign-in's verifier and state
 * in one private SharedPreferences file. Every getter reads the file on each access, and every
 * write uses apply, which updates the in-memory values at once and saves to disk later.
 * clearOAuthPkce drops only the sign-in pair, while clear drops everything.
 */
package com.dorlerex.app

import android.content.Context

/** The signed-in session and a pending Google sign-in's PKCE values, kept in SharedPreferences. */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("vibre_session", Context.MODE_PRIVATE)

    val accessToken: String? get() = prefs.getString(KEY_ACCESS, null)
    val refreshToken: String? get() = prefs.getString(KEY_REFRESH, null)
    val email: String? get() = prefs.getString(KEY_EMAIL, null)
    val userId: String? get() = prefs.getString(KEY_USER_ID, null)

    /**
     * Setting null removes the key, as SharedPreferences does for a null string.
     */
    var oauthCodeVerifier: String?
        get() = prefs.getString(KEY_VERIFIER, null)
        set(value) = prefs.edit().putString(KEY_VERIFIER, value).apply()

    var oauthState: String?
        get() = prefs.getString(KEY_STATE, null)
        set(value) = prefs.edit().putString(KEY_STATE, value).apply()

    /**
     * Null arguments remove their keys rather than keeping earlier values.
     */
    fun saveSession(accessToken: String, refreshToken: String?, email: String?, userId: String?) {
        prefs.edit()
            .putString(KEY_ACCESS, accessToken)
            .putString(KEY_REFRESH, refreshToken)
            .putString(KEY_EMAIL, email)
            .putString(KEY_USER_ID, userId)
            .apply()
    }

    /**
     * A blank token counts as signed out, the same test that requireToken applies.
     */
    fun isLoggedIn(): Boolean = !accessToken.isNullOrBlank()

    /** The access token, or null when nobody is signed in. */
    fun requireToken(): String? = accessToken?.takeIf { it.isNotBlank() }

    fun clear() {
        prefs.edit().clear().apply()
    }

    fun clearOAuthPkce() {
        prefs.edit().remove(KEY_VERIFIER).remove(KEY_STATE).apply()
    }

    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_EMAIL = "email"
        const val KEY_USER_ID = "user_id"
        const val KEY_VERIFIER = "oauth_code_verifier"
        const val KEY_STATE = "oauth_state"
    }
}
