/*
 * Creates a conversation on the server with the preferred model. Only if that succeeds does it
 * switch the chat state to the new conversation and reload the conversation list. On failure the
 * current chat stays as it was, and only the error text is set, which is null when the exception
 * has no message.
 */
package com.dorlerex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dorlerex.app.data.ChatMessage
import com.dorlerex.app.data.Conversation
import com.dorlerex.app.data.PendingAttachment
import kotlinx.coroutines.CoroutineScope

internal suspend fun startNewChat(
    activity: MainActivity,
    preferredModel: String,
    messages: SnapshotStateList<ChatMessage>,
    conversationIdState: MutableState<String?>,
    titleState: MutableState<String>,
    modelState: MutableState<String>,
    attachmentState: MutableState<PendingAttachment?>,
    chatErrorState: MutableState<String?>,
    scope: CoroutineScope,
    conversations: SnapshotStateList<Conversation>,
) {
    activity.api.createConversation(preferredModel).onSuccess { c ->
        conversationIdState.value = c.id
        titleState.value = c.title
        // A blank model from the server falls back to the preferred model.
        modelState.value = c.model.ifBlank { preferredModel }
        // Messages, the attachment and the error are reset only after the server call succeeds.
        messages.clear()
        attachmentState.value = null
        chatErrorState.value = null
        refreshConversationList(activity, conversations)
    }.onFailure { chatErrorState.value = it.message }
}
