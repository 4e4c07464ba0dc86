/*
 * Stateless pieces of the chat UI: the model picker, the paywall banner and free-message hint, the
 * starter cards of an empty chat, message bubbles, the attachment chip, the composer and the
 * drawer's conversation row. They hold no chat data; each draws from its parameters and reports
 * taps through callbacks. The only local state is ModelPicker's open flag and EmptyHome's scroll
 * position. Flags such as canChat, canSend, loading and uploading are computed by the caller and
 * decide here which controls accept taps.
 */
package com.dorlerex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorlerex.app.data.BillingStatus
import com.dorlerex.app.data.ChatMessage
import com.dorlerex.app.data.ChatModels
import com.dorlerex.app.data.Conversation
import com.dorlerex.app.data.PendingAttachment

/** The current model's label; a tap lists ChatModels.all to choose another. */
@Composable
internal fun ModelPicker(currentId: String, enabled: Boolean, onSelect: (String) -> Unit, modifier: Modifier = Modifier) {
    // A selection closes the menu before onSelect runs.
    var open by remember { mutableStateOf(false) }
    Box(modifier.padding(horizontal = 12.dp)) {
        // When disabled, the button cannot open the menu and the label dims to Muted.
        TextButton(onClick = { open = true }, enabled = enabled) {
            Text("${ChatModels.labelFor(currentId)} ▾", color = if (enabled) SoftWhite else Muted)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Every option is listed, the current one included; picking it still calls onSelect.
            ChatModels.all.forEach { option ->
                DropdownMenuItem(
                    text = { Text("${option.label} · ${option.subtitle}") },
                    onClick = {
                        open = false
                        onSelect(option.id)
                    },
                )
            }
        }
    }
}

@Composable
internal fun PaywallBanner(onUpgrade: () -> Unit) {
    // clip comes before background so the card colour follows the rounded corners; the padding
    // after background is the inner spacing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(CardBg)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text the remaining width, pushing the button to the end.
        Text("Free messages used up", color = SoftWhite, modifier = Modifier.weight(1f))
        Button(onClick = onUpgrade) { Text("Upgrade") }
    }
}

@Composable
internal fun FreeTrialHint(remaining: Int) {
    // remaining is put into the label unchanged.
    Text(
        "$remaining free messages left",
        color = Muted,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
    )
}

/** Starter cards of an empty chat. */
@Composable
internal fun EmptyHome(
    modifier: Modifier,
    canUse: Boolean,
    onExplain: () -> Unit,
    onCode: () -> Unit,
    onImage: () -> Unit,
    onSummarize: () -> Unit,
) {
    // verticalScroll comes before padding, so the padding scrolls with the cards.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("What can I help with?", color = SoftWhite, style = MaterialTheme.typography.titleLarge)
        // Two rows of two cards; each Triple holds a title, a subtitle and the tap action.
        listOf(
            listOf(Triple("Explain", "Make a topic simple", onExplain), Triple("Code", "Write code with the coder model", onCode)),
            listOf(Triple("Image", "Analyze a photo", onImage), Triple("Summarize", "Shorten a long text", onSummarize)),
        ).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // weight(1f) on each card splits the row's width equally between its two cards.
                // Because clickable comes after clip, the tap ripple is rounded. When canUse is
                // false, taps are ignored and alpha dims the card to half.
                row.forEach { (title, subtitle, onClick) ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(CardBg)
                            .clickable(enabled = canUse, onClick = onClick)
                            .alpha(if (canUse) 1f else 0.5f)
                            .padding(12.dp),
                    ) {
                        Text(title, color = SoftWhite, fontWeight = FontWeight.SemiBold)
                        Text(subtitle, color = Muted, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

@Composable
internal fun ChatBubble(message: ChatMessage) {
    // Only the role "user" is drawn on the right; any other role, including an unknown one, takes
    // the left side and the card colour.
    val mine = message.role == "user"
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        // The width is capped at 320dp, so long messages wrap.
        Text(
            message.content,
            color = SoftWhite,
            modifier = Modifier
                .widthIn(max = 320.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (mine) Color(0xFF2B2D35) else CardBg)
                .padding(12.dp),
        )
    }
}

@Composable
internal fun AttachmentChip(attachment: PendingAttachment?, uploading: Boolean, onClear: () -> Unit) {
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(CardBg)
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While uploading, the name is hidden. A null attachment leaves only the clip symbol.
        Text(
            if (uploading) "Uploading…" else "📎 ${attachment?.displayName.orEmpty()}",
            color = SoftWhite,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The remove button is hidden during an upload, so an upload in progress cannot be cleared
        // from here.
        if (!uploading) {
            IconButton(onClick = onClear, modifier = Modifier.semantics { contentDescription = "Remove attachment" }) {
                Text("✕", color = Muted)
            }
        }
    }
}

/** The message field with its send, voice and attach controls. */
@Composable
internal fun ComposerBar(
    input: String,
    loading: Boolean,
    uploading: Boolean,
    listening: Boolean,
    canChat: Boolean,
    canSend: Boolean,
    inputFocus: FocusRequester,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onAttach: () -> Unit,
    onVoiceInput: () -> Unit,
    onPickImage: () -> Unit,
    onPickFile: () -> Unit,
    onWebSearch: () -> Unit,
    onTools: () -> Unit,
    onMore: () -> Unit,
) {
    // free gates the attach, image, file, web and voice controls. Example: canChat true with
    // loading true gives false.
    val free = canChat && !loading && !uploading
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onPickImage, enabled = free) { Text("Image") }
            TextButton(onClick = onPickFile, enabled = free) { Text("File") }
            TextButton(onClick = onWebSearch, enabled = free) { Text("Web") }
            // Tools and More have no enabled flag, so they always respond.
            TextButton(onClick = onTools) { Text("Tools") }
            TextButton(onClick = onMore) { Text("More") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onAttach, enabled = free, modifier = Modifier.semantics { contentDescription = "Attach" }) {
                Text("📎")
            }
            // Only canChat disables the field, so the user can keep typing while a send or upload
            // runs.
            OutlinedTextField(
                value = input,
                onValueChange = onInputChange,
                placeholder = { Text(if (listening) "Listening…" else "Message") },
                enabled = canChat,
                maxLines = 5,
                modifier = Modifier.weight(1f).focusRequester(inputFocus),
            )
            // Voice input is also disabled while already listening.
            IconButton(onClick = onVoiceInput, enabled = free && !listening, modifier = Modifier.semantics { contentDescription = "Voice input" }) {
                Text("🎤")
            }
            // Send follows the caller's canSend rather than free, and it shows "…" while loading.
            Button(onClick = onSend, enabled = canSend) { Text(if (loading) "…" else "Send") }
        }
    }
}

/** App name with the plan, or the free messages left, below it. */
@Composable
internal fun ChatScreenTitle(billing: BillingStatus?, isPro: Boolean, freeLeft: Int?) {
    Column {
        Text("Vibre", color = SoftWhite, style = MaterialTheme.typography.titleMedium)
        // Pro is checked first. Example: isPro false with freeLeft 3 gives "Free · 3 left"; isPro
        // true with no planName gives "Pro"; with neither, planName or "Free" is shown.
        val plan = when {
            isPro -> billing?.planName ?: "Pro"
            freeLeft != null -> "Free · $freeLeft left"
            else -> billing?.planName ?: "Free"
        }
        Text(plan, color = Muted, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
internal fun ConversationRow(conv: Conversation, active: Boolean, onClick: () -> Unit, onDelete: () -> Unit) {
    // The active row gets the card background and a semi-bold title.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (active) CardBg else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank title shows as "New chat".
        Text(
            conv.title.ifBlank { "New chat" },
            color = if (active) SoftWhite else Muted,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The button handles its own tap, so deleting does not also fire the row's onClick.
        IconButton(onClick = onDelete, modifier = Modifier.semantics { contentDescription = "Delete chat" }) {
            Text("🗑", color = Muted)
        }
    }
}
