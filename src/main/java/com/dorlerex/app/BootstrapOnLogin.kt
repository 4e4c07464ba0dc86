/*
 * Collects the shared Compose state holders and coroutine scope that chat startup needs and, on
 * run, hands them all to bootstrapChat after a login check. The class itself reads or writes none
 * of them directly, so every change happens in the shared objects the caller passed in.
 */
package com.dorlerex.app

import com.dorlerex.app.data.BillingStatus
import com.dorlerex.app.data.ChatMessage
import com.dorlerex.app.data.Conversation
import com.dorlerex.app.data.PendingAttachment
import kotlinx.coroutines.CoroutineScope

/**
 * When the user is already logged in, bootstraps the chat state.
 */
internal class BootstrapOnLoginState(
    private val loggedIn: androidx.compose.runtime.MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val activity: MainActivity,
    private val conversations: androidx.compose.runtime.snapshots.SnapshotStateList<Conversation>,
    private val messages: androidx.compose.runtime.snapshots.SnapshotStateList<ChatMessage>,
    private val chatError: androidx.compose.runtime.MutableState<String?>,
    private val billing: androidx.compose.runtime.MutableState<BillingStatus?>,
    private val conversationId: androidx.compose.runtime.MutableState<String?>,
    private val attachment: androidx.compose.runtime.MutableState<PendingAttachment?>,
    private val authError: androidx.compose.runtime.MutableState<String?>,
    private val model: androidx.compose.runtime.MutableState<String>,
    private val title: androidx.compose.runtime.MutableState<String>
) {
    internal suspend fun run() {
        // Checked first so a logged-out caller skips bootstrapChat entirely.
        if (!isLoggedIn(loggedIn)) return
        // The argument order differs from the constructor's (loggedIn and billing follow
        // chatError), so any change to bootstrapChat's parameter order must be mirrored here.
        bootstrapChat(
            scope, activity, conversations, messages, chatError, loggedIn, billing,
            conversationId, attachment, authError, model, title
        )
    }
}
