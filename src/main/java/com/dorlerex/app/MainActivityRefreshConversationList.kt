/*
 * Replaces the conversation list with a fresh one from the API; on failure the old list stays.
 */
package com.dorlerex.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dorlerex.app.data.Conversation

internal suspend fun refreshConversationList(activity: MainActivity, conversations: SnapshotStateList<Conversation>) {
    activity.api.listConversations().onSuccess { list ->
        conversations.clear()
        conversations.addAll(list)
    }
}
