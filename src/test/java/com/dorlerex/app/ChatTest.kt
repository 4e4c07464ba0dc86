/*
 * Tests chatting against StubServer: opening the newest conversation, streaming and saving
 * replies, starter cards, model switching, new chats, the drawer and search.
 * launchWithTwoConversations seeds the server through VibreApi before the activity exists. It
 * saves Old chat first, so Newest chat has the later update time. Most tests compare the screen
 * with replyTo's expected text, then wait for conversationsOnServer, sorted by update time, to
 * reach the expected state, because saving finishes after the reply shows.
 */
package com.dorlerex.app

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dorlerex.app.data.ChatMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChatTest : AppTest() {
    /** An older and a newer conversation on the server, then the app started signed in. */
    private fun launchWithTwoConversations() {
        val api = storeSession()
        runBlocking {
            val old = api.createConversation().getOrThrow()
            api.saveConversation(old.id, "Old chat", "companion-fast", listOf(ChatMessage("user", "old question"))).getOrThrow()
            // Created with qwythos-fast, so opening it is expected to show the Quality model
            // label.
            val newest = api.createConversation("qwythos-fast").getOrThrow()
            api.saveConversation(
                newest.id, "Newest chat", "qwythos-fast",
                listOf(ChatMessage("user", "newest question"), ChatMessage("assistant", "newest answer")),
            ).getOrThrow()
        }
        launch()
        waitFor("newest answer")
    }

    @Test
    fun afterSignInTheNewestConversationOpensWithListAndBilling() {
        launchWithTwoConversations()
        assertTrue(shown("Quality ▾"))
        assertTrue(shown("Old chat"))
        waitFor("3 free messages left")
    }

    @Test
    fun sendingStreamsTheReplyAndSavesTheConversation() {
        launchSignedIn()
        send("hello there friend")
        assertTrue(shown(replyTo("hello there friend")))
        // Waits until both messages are saved; the title comes from the first user message.
        compose.waitUntil(15_000) { conversationsOnServer().single().messages.length() == 2 }
        val saved = conversationsOnServer().single()
        assertEquals("hello there friend", saved.title)
        assertEquals(replyTo("hello there friend"), saved.messages.getJSONObject(1).getString("content"))
        // The send used one free message, down from three.
        waitFor("2 free messages left")
        // the title above the messages, the message itself and the drawer's entry
        assertEquals(3, compose.onAllNodes(hasText("hello there friend")).fetchSemanticsNodes().size)
    }

    @Test
    fun starterCardsFillTheInputAndTheCodeCardSwitchesModel() {
        launchSignedIn()
        // The card may sit below the visible area, so it is scrolled into view first. Clicking it
        // fills the prompt and opens a file picker.
        compose.onNode(hasText("Analyze a photo")).performScrollTo().performClick()
        assertTrue(shown("Analyze this image in detail."))
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
        click("Code")
        waitFor("Code Fast ▾")
        assertTrue(shown("Write code for:", substring = true))
        // Switching to the Code card's model is expected to create a conversation that uses
        // uncensored-3b.
        compose.waitUntil(15_000) { conversationsOnServer().any { it.model == "uncensored-3b" } }
    }

    @Test
    fun pickingAModelStartsANewChatWithIt() {
        launchSignedIn()
        click("Companion ▾")
        click("Quality · Stronger answers")
        waitFor("Quality ▾")
        // In update order: the original companion-fast chat first, then the new qwythos-fast one.
        compose.waitUntil(15_000) { conversationsOnServer().map { it.model } == listOf("companion-fast", "qwythos-fast") }
    }

    @Test
    fun newChatEmptiesTheScreenAndCreatesAConversation() {
        launchSignedIn()
        send("first message here")
        click("+")
        waitFor("What can I help with?")
        compose.waitUntil(15_000) { conversationsOnServer().size == 2 }
    }

    @Test
    fun drawerOpensAndDeletesConversations() {
        launchWithTwoConversations()
        click("☰")
        click("Old chat")
        waitFor("old question")
        click("☰")
        // newest first: the second row is the open "Old chat"
        compose.onAllNodesWithContentDescription("Delete chat")[1].performClick()
        waitFor("newest answer")
        // Deleting the open chat falls back to the remaining one and removes Old chat from the
        // server.
        compose.waitUntil(15_000) { conversationsOnServer().map { it.title } == listOf("Newest chat") }
        assertTrue(!shown("Old chat"))
    }

    @Test
    fun searchFindsAndOpensAConversation() {
        launchWithTwoConversations()
        click("🔎")
        compose.onNodeWithText("Chat title").performTextInput("old")
        // Only copies inside the search dialog count here, so a Newest chat label elsewhere on the
        // screen does not fail the check.
        assertTrue(!shown("Newest chat") || compose.onAllNodes(hasText("Newest chat") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isEmpty())
        compose.onNode(hasText("Old chat") and hasAnyAncestor(isDialog())).performClick()
        waitFor("old question")
    }
}
