/*
 * Fetches the billing status and stores it. A failure whose message counts as an auth failure
 * signs the user out; any other failure is shown as the chat error.
 */
package com.dorlerex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dorlerex.app.data.BillingStatus
import com.dorlerex.app.data.ChatMessage
import com.dorlerex.app.data.Conversation
import com.dorlerex.app.data.PendingAttachment

internal suspend fun refreshBilling(
    activity: MainActivity,
    billing: MutableState<BillingStatus?>,
    conversations: SnapshotStateList<Conversation>,
    messages: SnapshotStateList<ChatMessage>,
    loggedIn: MutableState<Boolean>,
    conversationId: MutableState<String?>,
    attachment: MutableState<PendingAttachment?>,
    chatError: MutableState<String?>,
    authError: MutableState<String?>,
) {
    activity.api.billingStatus().onSuccess { setBilling(billing, it) }
        .onFailure { e ->
            val msg = e.message.orEmpty()
            // A null failure message was turned into empty text above, so this check and the
            // sign-out reason always get a string.
            if (isAuthFailure(msg)) {
                // The reason is prefixed with billing: to show which call caused the sign-out.
                forceSignOut(activity, conversations, messages, loggedIn, billing, conversationId, attachment, chatError, authError, "billing: $msg")
            } else {
                // A blank failure message keeps whatever error is already shown
                setChatError(chatError, msg.ifBlank { getChatError(chatError) })
            }
        }
}
