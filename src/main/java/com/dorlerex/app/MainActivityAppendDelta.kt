/*
 * Grows one chat message by a text fragment by replacing its list entry with a copy that has the
 * longer content.
 */
package com.dorlerex.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dorlerex.app.data.ChatMessage

internal suspend fun appendDelta(assistantIndex: Int, messages: SnapshotStateList<ChatMessage>, delta: String) {
    // An out-of-range index does nothing.
    if (assistantIndex in messages.indices) {
        messages[assistantIndex] = messages[assistantIndex].copy(
            content = messages[assistantIndex].content + delta,
        )
    }
}
