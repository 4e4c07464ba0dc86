/*
 * Adapts a content-type function that takes an item into one that takes an index, by looking up
 * the conversation at that index.
 */
package com.dorlerex.app.ui

import com.dorlerex.app.data.Conversation

internal class ConversationDrawerContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Conversation>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
