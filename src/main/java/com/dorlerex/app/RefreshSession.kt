package com.dorlerex.app

/**
 * Reports whether the session was refreshed. Any thrown failure yields false.
 */
internal class RefreshSessionState(
    private val activity: MainActivity
) {
    // Any failure while refreshing counts as "not refreshed".
    internal suspend fun run(): Boolean = runCatching { activity.api.refreshSessionIfNeeded(false) }.getOrDefault(false)
}
