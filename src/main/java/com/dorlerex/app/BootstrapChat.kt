/*
 * Loads the chat screen's starting state after sign-in, writing every result into Compose state
 * holders passed in by the caller. It first refreshes the session on the IO dispatcher, then lists
 * conversations and opens the first one, or creates a new one when the list is empty. Errors go to
 * chatError as messages instead of being thrown. Auth failures end in forceSignOut, which resets
 * the shared state and returns the user to sign-in.
 */
package com.dorlerex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dorlerex.app.data.BillingStatus
import com.dorlerex.app.data.ChatMessage
import com.dorlerex.app.data.Conversation
import com.dorlerex.app.data.PendingAttachment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun bootstrapChat(
    scope: CoroutineScope,
    activity: MainActivity,
    conversations: SnapshotStateList<Conversation>,
    messages: SnapshotStateList<ChatMessage>,
    chatError: MutableState<String?>,
    loggedIn: MutableState<Boolean>,
    billing: MutableState<BillingStatus?>,
    conversationId: MutableState<String?>,
    attachment: MutableState<PendingAttachment?>,
    authError: MutableState<String?>,
    model: MutableState<String>,
    title: MutableState<String>,
) {
    // Clears any earlier error so it isn't shown while the chat reloads.
    chatError.value = null
    // Refresh the session first. If that fails and the access token has expired,
    // sign out and show the sign-in screen instead of loading the chat.
    val validated = withContext(Dispatchers.IO) { RefreshSessionState(activity).run() }
    // A failed refresh alone does not stop loading; sign-out happens only when the access token
    // has also expired.
    if (!validated && activity.api.isAccessTokenExpired()) {
        forceSignOut(activity, conversations, messages, loggedIn, billing, conversationId, attachment, chatError, authError, "bootstrap: refresh failed / token expired")
        return
    }
    activity.api.listConversations()
        .onSuccess { list ->
            conversations.clear()
            conversations.addAll(list)
            val conv = if (list.isNotEmpty()) {
                // This `return` is a non-local return from bootstrapChat, so on error the current
                // conversation, title and messages are left unchanged.
                activity.api.getConversation(list.first().id).getOrElse { e ->
                    chatError.value = e.message
                    return
                }
            } else {
                activity.api.createConversation(model.value).getOrElse { e ->
                    chatError.value = e.message
                    return
                }.also { refreshConversationList(activity, conversations) }
            }
            conversationId.value = conv.id
            title.value = conv.title
            // A blank model from the server falls back to "companion-fast".
            model.value = conv.model.ifBlank { "companion-fast" }
            messages.clear()
            messages.addAll(conv.messages)
            // Billing is refreshed only after a conversation has loaded successfully.
            refreshBilling(activity, billing, conversations, messages, loggedIn, conversationId, attachment, chatError, authError)
        }
        .onFailure { e ->
            if (isAuthFailure(e.message)) {
                forceSignOut(activity, conversations, messages, loggedIn, billing, conversationId, attachment, chatError, authError, "bootstrap list: ${e.message}")
            } else {
                chatError.value = e.message
            }
        }
}
