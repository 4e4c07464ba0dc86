/*
 * Renders one search result by index as a rounded, clickable card showing the conversation's title
 * and its model label. The click handler is a SearchChatSelectAction bound to that conversation,
 * so a tap sends the conversation's id to onSelect.
 */
package com.dorlerex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dorlerex.app.data.ChatModels
import com.dorlerex.app.data.Conversation

internal class SearchChatsItem(
    private val items: List<Conversation>,
    private val onSelect: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list's item count must match items.size.
        val conv = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(CardBg)
                .clickable(onClick = SearchChatSelectAction(onSelect, conv))
                .padding(12.dp),
        ) {
            Text(
                conv.title.ifBlank { "New chat" },
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                ChatModels.labelFor(conv.model),
                color = Muted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
