/*
 * Renders a chat list item's title as one line in the medium label style, tinted with Muted, for
 * use inside a lazy list item.
 */
package com.dorlerex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

@Composable
private fun LazyItemScope.ChatScreenItemTitle(title: String) {
                // A long title is cut to a single line ending in an ellipsis rather than wrapping.
                Text(
                    text = title,
                    style = MaterialTheme.typography.labelMedium,
                    color = Muted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
}
