/*
 * Draws one drawer conversation row by index. The row is marked active when its id equals
 * activeId, and clicks and deletes are passed to the callbacks with that conversation's id.
 */
package com.dorlerex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dorlerex.app.data.Conversation

internal class ConversationDrawerItem(
    private val items: List<Conversation>,
    private val activeId: String?,
    private val onSelect: (String) -> Unit,
    private val onDelete: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val conv = items[index]
        ConversationRow(
            conv = conv,
            active = conv.id == activeId,
            onClick = { onSelect(conv.id) },
            onDelete = { onDelete(conv.id) },
        )
    }
}
