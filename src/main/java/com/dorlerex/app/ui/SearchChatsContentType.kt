/*
 * Maps an index to a content type by passing items[index] to contentType.
 */
package com.dorlerex.app.ui

import com.dorlerex.app.data.Conversation

internal class SearchChatsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Conversation>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
