/*
 * Click handler that passes the captured conversation's id to onDelete.
 */
package com.dorlerex.app.ui

import com.dorlerex.app.data.Conversation

private class ConversationDeleteClick(
    private val onDelete: (String) -> Unit,
    private val conv: Conversation,
) : () -> Unit {
    override fun invoke() {
        onDelete(conv.id)
    }
}
