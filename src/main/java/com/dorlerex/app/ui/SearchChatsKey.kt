/*
 * Maps an index to a key by passing items[index] to key.
 */
package com.dorlerex.app.ui

import com.dorlerex.app.data.Conversation

internal class SearchChatsKey(
    private val key: (Any?) -> Any,
    private val items: List<Conversation>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
