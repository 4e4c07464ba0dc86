/*
 * Reads the data URI of the activity's current intent on each run and routes it by host. The
 * constructor only stores the shared Compose state. Run then chooses between refreshBilling, which
 * gets the billing, conversation, message, login and error holders, and handleAuthUri, which gets
 * the auth error and loading flags plus the URI itself. A URI matching neither branch is ignored.
 */
package com.dorlerex.app

import com.dorlerex.app.data.BillingStatus
import com.dorlerex.app.data.ChatMessage
import com.dorlerex.app.data.Conversation
import com.dorlerex.app.data.PendingAttachment
import kotlinx.coroutines.CoroutineScope

/**
 * Dispatches the deep-link URI of the activity's current intent: a billing
 * link refreshes the billing state, an auth link or the app callback path
 * is handled as a login result.
 */
internal class HandleIntentUriState(
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val billing: androidx.compose.runtime.MutableState<BillingStatus?>,
    private val conversations: androidx.compose.runtime.snapshots.SnapshotStateList<Conversation>,
    private val messages: androidx.compose.runtime.snapshots.SnapshotStateList<ChatMessage>,
    private val loggedIn: androidx.compose.runtime.MutableState<Boolean>,
    private val conversationId: androidx.compose.runtime.MutableState<String?>,
    private val attachment: androidx.compose.runtime.MutableState<PendingAttachment?>,
    private val chatError: androidx.compose.runtime.MutableState<String?>,
    private val authError: androidx.compose.runtime.MutableState<String?>,
    private val authLoading: androidx.compose.runtime.MutableState<Boolean>
) {
    internal suspend fun run() {
        // An intent without data, such as a plain launch with no deep link, ends the run here.
        val uri = activity.intent?.data ?: return
        // Branches are tried in order and only the first match runs, so a billing host is never
        // treated as an auth link.
        when {
            uri.host == "billing" -> refreshBilling(
                activity, billing, conversations, messages, loggedIn,
                conversationId, attachment, chatError, authError
            )
            // For example, host "auth" matches whatever its path is, while AUTH_CALLBACK_HOST
            // matches only with a path starting /auth/app/callback; a null path fails the == true
            // test.
            uri.host == "auth" || (uri.host == AUTH_CALLBACK_HOST && uri.path?.startsWith("/auth/app/callback") == true) ->
                handleAuthUri(
                    activity, scope, authError, authLoading, loggedIn, uri
                )
        }
    }
}
