/*
 * Tests web search, billing and account features from the signed-in screen against StubServer.
 * Billing state is changed directly on the server through server.user(EMAIL). The tests then
 * expect the app to notice the change after a billing link or a failed send.
 */
package com.dorlerex.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BillingAccountTest : AppTest() {
    @Test
    fun webSearchOpensTheSearchPageAndSendsTheResearchPrompt() {
        launchSignedIn()
        click("Web")
        compose.onNodeWithText("Search the web").performTextInput("kotlin flows")
        click("Search")
        // Spaces in the query become plus signs in the search page's address.
        assertEquals("https://duckduckgo.com/?q=kotlin+flows", nextStartedUri())
        waitFor(replyTo("Research this using current web knowledge and answer thoroughly:\nkotlin flows"))
    }

    @Test
    fun billingLinkRefreshesStatusAndUpgradeOpensCheckout() {
        launchSignedIn()
        waitFor("3 free messages left")
        server.user(EMAIL).freeMessagesLeft = 0
        // Delivering the billing app link is expected to fetch the status again, so the used-up
        // allowance shows.
        deliver("vibre://billing")
        waitFor("Free messages used up")
        assertFalse(shown("free messages left", substring = true))
        click("Upgrade")
        // The checkout address must carry the signed-in user's id.
        assertEquals("${server.url}/billing/checkout?user=${activity.session.userId}", nextStartedUri())
    }

    @Test
    fun accountShowsEmailAndPlanAndSignsOut() {
        launchSignedIn()
        click("👤")
        assertTrue(shown(EMAIL))
        waitFor("Plan: Free")
        click("Sign out")
        waitFor("Continue with Google")
        assertFalse(activity.session.isLoggedIn())
    }

    @Test
    fun aFailedSendIsShownAndWrittenToTheErrorLog() {
        launchSignedIn()
        waitFor("3 free messages left")
        // the allowance runs out after the app last fetched the billing status
        server.user(EMAIL).freeMessagesLeft = 0
        type("one more")
        click("Send")
        waitFor("Free limit reached — subscribe to continue.")
        waitFor("Free messages used up")
        val log = File(context.filesDir, "vibre-error.log").readText()
        // The refused send must be written to the file log under the sendMessage tag.
        assertTrue(log, log.contains("[sendMessage] subscription_required"))
    }
}
