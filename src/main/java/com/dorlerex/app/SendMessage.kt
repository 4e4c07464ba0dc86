/*
 * Streams an assistant reply into the on-screen message list, then either saves the finished
 * conversation or reports the failure. Control runs in order: an empty assistant placeholder is
 * added, chunks are appended to it on the main thread, the list is tidied, and the result is saved
 * on the IO dispatcher. The conversation list and billing are refreshed after that. On failure,
 * the empty placeholder is removed and the error is logged. The error then either signs the user
 * out or becomes a chat error. In both cases the loading flag is cleared at the end.
 */
package com.dorlerex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.lifecycleScope
import com.dorlerex.app.data.BillingStatus
import com.dorlerex.app.data.ChatMessage
import com.dorlerex.app.data.Conversation
import com.dorlerex.app.data.MessageMeta
import com.dorlerex.app.data.PendingAttachment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun sendMessage(
    messages: SnapshotStateList<ChatMessage>,
    activity: MainActivity,
    history: List<ChatMessage>,
    modelState: MutableState<String>,
    conversations: SnapshotStateList<Conversation>,
    chatErrorState: MutableState<String?>,
    convId: String,
    titleState: MutableState<String>,
    scope: CoroutineScope,
    billingState: MutableState<BillingStatus?>,
    loggedInState: MutableState<Boolean>,
    conversationIdState: MutableState<String?>,
    attachmentState: MutableState<PendingAttachment?>,
    authErrorState: MutableState<String?>,
    chatLoadingState: MutableState<Boolean>,
) {
    // Empty assistant placeholder that the streamed reply fills in
    val replyIndex = messages.size
    // replyIndex is read before the add, so it points at this placeholder. For example, with 3
    // messages already in the list it is 3.
    messages.add(ChatMessage("assistant", ""))
    // Blank messages in the history are left out of the request. Each chunk is posted to the main
    // thread, so the list is only changed there.
    val result = activity.api.streamChat(
        messages = history.filter { it.content.isNotBlank() },
        model = modelState.value,
        onDelta = { delta ->
            activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
                // Every chunk goes to the same fixed index that was taken when the placeholder was
                // made.
                appendDelta(replyIndex, messages, delta)
            }
        },
    )
    // The chunk updates posted above run before the reply is checked and saved.
    withContext(Dispatchers.Main) {}
    result.onSuccess { final ->
        if (final.isBlank() && messages.getOrNull(replyIndex)?.content.isNullOrBlank()) {
            // The marker is used only when both the final text and the streamed text are blank.
            // Because it is not blank, it survives the filter below.
            messages[replyIndex] = ChatMessage("assistant", "(empty response)")
            chatErrorState.value = "Empty reply — retry or check GPU."
        }
        // Drop assistant messages that stayed empty
        val snapshot = messages.toList().filterNot { it.role == "assistant" && it.content.isBlank() }
        // The live list is rebuilt only when something was dropped. After that, replyIndex may no
        // longer point at the reply.
        if (snapshot.size != messages.size) {
            messages.clear()
            messages.addAll(snapshot)
        }
        withContext(Dispatchers.IO) {
            // The save uses the filtered snapshot rather than the live list, which can still
            // change on the main thread.
            val mapped = snapshot.mapIndexed { i, m ->
                if (i == snapshot.lastIndex && m.role == "assistant") {
                    // Only the last message gets the ok status, and only when it is an assistant
                    // reply.
                    m.copy(meta = MessageMeta(status = "ok"))
                } else {
                    m
                }
            }
            saveConversation(
                activity,
                convId,
                mapped,
                titleState,
                modelState,
            )
        }
        // The cached entry takes the title and model as they stand after the save. An id that is
        // not yet listed causes the whole list to reload.
        val idx = conversations.indexOfFirst { it.id == convId }
        if (idx >= 0) {
            conversations[idx] = conversations[idx].copy(
                title = titleState.value,
                model = modelState.value,
            )
        } else {
            refreshConversationList(activity, conversations)
        }
        refreshBilling(
            activity, billingState, conversations, messages,
            loggedInState, conversationIdState, attachmentState, chatErrorState, authErrorState,
        )
    }
    result.onFailure { e ->
        if (replyIndex in messages.indices && messages[replyIndex].content.isBlank()) {
            messages.removeAt(replyIndex)
        }
        val msg = e.message ?: ""
        ErrorLog.write(
            activity.applicationContext,
            "sendMessage",
            msg.ifBlank { "Chat failed" },
            "model=${modelState.value} conv=${conversationIdState.value}",
        )
        // Auth failures sign the user out instead of showing a chat error.
        if (isAuthFailure(msg)) {
            forceSignOut(activity, conversations, messages, loggedInState, billingState,
                conversationIdState, attachmentState, chatErrorState, authErrorState,
                "sendMessage: $msg")
        } else {
            // The first matching substring wins. For example, a message with both
            // subscription_required and quota_exceeded shows the free-limit text.
            chatErrorState.value = when {
                "subscription_required" in msg -> "Free limit reached — subscribe to continue."
                "quota_exceeded" in msg -> "Monthly token quota reached."
                "gateway_error" in msg -> "AI gateway error — retry in a moment. ($msg)"
                else -> msg.ifBlank { "Chat failed" }
            }
            // Of these errors, only the subscription one triggers a billing refresh.
            if ("subscription_required" in msg) {
                refreshBilling(
                    activity, billingState, conversations, messages,
                    loggedInState, conversationIdState, attachmentState, chatErrorState, authErrorState,
                )
            }
        }
    }
    chatLoadingState.value = false
}
