/*
 * Draws the chat screen as one full-size black column. From top to bottom it holds a model picker,
 * a paywall banner or free-trial hint, then either starter cards or the scrolling message list, an
 * optional error line, an attachment chip and the composer bar. Every value comes in through the
 * constructor, and the class keeps no state of its own. It draws from those values and passes user
 * actions back out through the callback parameters. The four MutableState fields are the only
 * values it writes, setting dialog and menu flags that are read elsewhere.
 */
package com.dorlerex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.dorlerex.app.data.BillingStatus
import com.dorlerex.app.data.ChatMessage
import com.dorlerex.app.data.PendingAttachment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every field is a val, so each instance draws one fixed snapshot of the screen, and changed
 * values need a new instance.
 */
internal class ChatScreenContent(
    private val modelId: String,
    private val loading: Boolean,
    private val canChat: Boolean,
    private val onModelChange: (String) -> Unit,
    private val billing: BillingStatus?,
    private val onOpenBilling: () -> Unit,
    private val isPro: Boolean,
    private val freeLeft: Int?,
    private val empty: Boolean,
    private val uploading: Boolean,
    private val onInputChange: (String) -> Unit,
    private val scope: CoroutineScope,
    private val onPickImage: () -> Unit,
    private val listState: LazyListState,
    private val title: String,
    private val messages: List<ChatMessage>,
    private val error: String?,
    private val attachment: PendingAttachment?,
    private val onClearAttachment: () -> Unit,
    private val input: String,
    private val listening: Boolean,
    private val canSend: Boolean,
    private val inputFocus: FocusRequester,
    private val onSend: () -> Unit,
    private val onVoiceInput: () -> Unit,
    private val onPickFile: () -> Unit,
    private val webQueryState: MutableState<String>,
    private val showWebDialogState: MutableState<Boolean>,
    private val showToolsState: MutableState<Boolean>,
    private val showMoreState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The padding is applied and then marked consumed, so imePadding adds only the part of the
        // keyboard inset that goes beyond the scaffold padding and the composer is not pushed up
        // twice.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding()
                .background(Color.Black),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The picker is locked while a reply is loading or while chatting is not allowed.
            val modelLocked = loading || !canChat
            ModelPicker(
                currentId = modelId,
                enabled = !modelLocked,
                onSelect = onModelChange,
                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
            )
            // The paywall wins over the trial hint. A null billing skips the paywall but still
            // allows the hint; for example, isPro false with freeLeft 3 shows the hint, while
            // freeLeft 0 or null shows nothing.
            if (billing != null && !billing.canChat) {
                PaywallBanner(onUpgrade = onOpenBilling)
            } else if (!isPro && freeLeft != null && freeLeft > 0) {
                FreeTrialHint(remaining = freeLeft)
            }
            // Both branches use weight(1f) to fill the leftover height, which keeps the error
            // line, chip and composer at the bottom.
            if (empty) {
                // The cards work only when chatting is allowed and nothing is loading or
                // uploading. The code card switches the model before it fills in its prompt. The
                // image card fills in its prompt and opens the image picker instead of focusing
                // the input.
                EmptyHome(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    canUse = canChat && !loading && !uploading,
                    onExplain = {
                        onInputChange("Explain this simply:\n\n")
                        scope.launch { inputFocus.requestFocus() }
                    },
                    onCode = {
                        onModelChange("uncensored-3b")
                        onInputChange("Write code for:\n\n")
                        scope.launch { inputFocus.requestFocus() }
                    },
                    onImage = {
                        onInputChange("Analyze this image in detail.")
                        onPickImage()
                    },
                    onSummarize = {
                        onInputChange("Summarize the following:\n\n")
                        scope.launch { inputFocus.requestFocus() }
                    },
                )
            } else {
                // The scroll state belongs to the caller, so scroll position stays outside this
                // class.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Default titles are not shown as a header
                    if (title.isNotBlank() && title != "Vibre" && title != "New chat") {
                        // When shown, the header is item 0, so message n sits at list index n+1;
                        // when it is hidden, message n sits at index n.
                        item {
                            Text(
                                text = title,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(bottom = 4.dp),
                            )
                        }
                    }
                    // No key is given, so items are identified by position in the list.
                    items(messages) { msg ->
                        ChatBubble(message = msg)
                    }
                }
            }
            val err = error
            // A null, empty or whitespace-only error hides the line.
            if (!err.isNullOrBlank()) {
                Text(
                    text = err,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The chip also shows while an upload runs with no attachment yet.
            if (attachment != null || uploading) {
                AttachmentChip(
                    attachment = attachment,
                    uploading = uploading,
                    onClear = onClearAttachment,
                )
            }
            // Both onAttach and onPickImage open the image picker. Web search clears the old query
            // before opening its dialog. Nothing here sets the tools, more or web-dialog flags
            // back to false.
            ComposerBar(
                input = input,
                loading = loading,
                uploading = uploading,
                listening = listening,
                canChat = canChat,
                canSend = canSend,
                inputFocus = inputFocus,
                onInputChange = onInputChange,
                onSend = onSend,
                onAttach = onPickImage,
                onVoiceInput = onVoiceInput,
                onPickImage = onPickImage,
                onPickFile = onPickFile,
                onWebSearch = {
                    webQueryState.value = ""
                    showWebDialogState.value = true
                },
                onTools = {
                    showToolsState.value = true
                },
                onMore = {
                    showMoreState.value = true
                },
            )
        }
    }
}
