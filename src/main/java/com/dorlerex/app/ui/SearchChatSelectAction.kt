/*
 * Click handler bound to one conversation; invoking it passes that conversation's id to onSelect.
 */
package com.dorlerex.app.ui

import com.dorlerex.app.data.Conversation

internal class SearchChatSelectAction(
    private val onSelect: (String) -> Unit,
    private val conv: Conversation,
) : () -> Unit {
    override fun invoke() = onSelect(conv.id)
}
