/*
 * Turns a list index into a key by applying key to that index's conversation.
 */
package com.dorlerex.app.ui

import com.dorlerex.app.data.Conversation

internal class ConversationDrawerKey(
    private val key: (Any?) -> Any,
    private val items: List<Conversation>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
