/*
 * Click handler that passes the captured conversation's id to onSelect.
 */
package com.dorlerex.app.ui

import com.dorlerex.app.data.Conversation

private class ConversationSelectClick(
    private val onSelect: (String) -> Unit,
    private val conv: Conversation,
) : () -> Unit {
    override fun invoke() {
        onSelect(conv.id)
    }
}
