/*
 * Loads one conversation from the API; on success the shown chat state is replaced by it, and on
 * failure only the error text changes while the current messages stay.
 */
package com.dorlerex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dorlerex.app.data.ChatMessage
import com.dorlerex.app.data.PendingAttachment

internal suspend fun openConversation(
    activity: MainActivity,
    id: String,
    chatError: MutableState<String?>,
    chatLoading: MutableState<Boolean>,
    messages: SnapshotStateList<ChatMessage>,
    conversationId: MutableState<String?>,
    title: MutableState<String>,
    model: MutableState<String>,
    attachment: MutableState<PendingAttachment?>,
) {
    // Clears any earlier error and marks loading before the request.
    setChatError(chatError, null)
    setChatLoading(chatLoading, true)
    activity.api.getConversation(id)
        .onSuccess { c ->
            setConversationId(conversationId, c.id)
            setTitle(title, c.title)
            // A blank model becomes companion-fast.
            setModel(model, c.model.ifBlank { "companion-fast" })
            messages.clear()
            messages.addAll(c.messages)
            setAttachment(attachment, null)
        }.onFailure { e -> setChatError(chatError, e.message) }
    // Runs after either outcome, so loading also ends on failure.
    setChatLoading(chatLoading, false)
}
