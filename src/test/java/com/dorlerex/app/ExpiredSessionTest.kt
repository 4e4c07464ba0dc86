package com.dorlerex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** Access tokens live 30 s, inside the app's 60 s margin, so each call needs a refreshed one. */
class ExpiredSessionTest : AppTest() {
    override val tokenLifetimeSeconds = 30L

    @Test
    fun anExpiredTokenIsRefreshedElseTheUserIsSignedOut() {
        val first = storeSession().let { SessionStore(context).refreshToken }
        launch()
        waitFor("New chat")
        send("still signed in")
        assertNotEquals(first, activity.session.refreshToken)
        controller.pause().stop().destroy()

        // the refresh token is revoked (signed out elsewhere), so the app can no longer refresh
        SessionStore(context).run { saveSession(accessToken!!, "revoked", email, userId) }
        launch()
        waitFor("Session expired — sign in again.")
        assertFalse(activity.session.isLoggedIn())
        assertEquals(1, conversationsOnServer().size)
    }
}
