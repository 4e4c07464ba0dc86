/*
 * Ends a signed-in session after an auth failure and recognises auth failures in error text.
 * forceSignOut logs the reason, wipes the stored session, then resets every screen state it is
 * given, ending with a sign-in notice; isAuthFailure looks for fixed phrases in a lowercased
 * message.
 */
package com.dorlerex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dorlerex.app.data.BillingStatus
import com.dorlerex.app.data.ChatMessage
import com.dorlerex.app.data.Conversation
import com.dorlerex.app.data.PendingAttachment
import java.util.Locale

/** Ends the session after an auth failure: logs the reason and shows the sign-in screen with a notice. */
internal fun forceSignOut(
    activity: MainActivity,
    conversations: SnapshotStateList<Conversation>,
    messages: SnapshotStateList<ChatMessage>,
    loggedIn: MutableState<Boolean>,
    billing: MutableState<BillingStatus?>,
    conversationId: MutableState<String?>,
    attachment: MutableState<PendingAttachment?>,
    chatErrorState: MutableState<String?>,
    authError: MutableState<String?>,
    reason: String,
) {
    // These delegates make each plain assignment below write through to the caller's MutableState,
    // so the screen recomposes with the reset values.
    var isLoggedIn by loggedIn
    var billingStatus by billing
    var activeConversationId by conversationId
    var pendingAttachment by attachment
    var chatError by chatErrorState
    var loginError by authError
    ErrorLog.write(activity.applicationContext, "forceSignOut", reason)
    // SessionStore.clear empties the whole preferences file, so the tokens and any pending Google
    // sign-in values are removed together.
    activity.session.clear()
    isLoggedIn = false
    billingStatus = null
    conversations.clear()
    messages.clear()
    activeConversationId = null
    pendingAttachment = null
    chatError = null
    loginError = "Session expired \u2014 sign in again."
}

fun isAuthFailure(message: String?): Boolean {
    // A null message becomes empty and gives false. Locale.ROOT keeps the match independent of the
    // device language; for example "HTTP 401 Unauthorized" lowers to text containing
    // "unauthorized" and gives true.
    val lower = (message ?: "").lowercase(Locale.ROOT)
    return lower.contains("unauthorized") ||
        lower.contains("session expired") ||
        lower.contains("invalid_token") ||
        lower.contains("jwt")
}

/** The text shown to the user for a failed call. */
internal fun Throwable.toCompanionUserMessage(): String = message.orEmpty()
