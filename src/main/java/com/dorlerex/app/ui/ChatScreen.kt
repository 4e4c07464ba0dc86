/*
 * Lays out the chat screen and keeps its passing UI state: the drawer, the list's scroll position,
 * and the flags and query text of the menus and dialogs. The chat data and every action come in as
 * parameters; nothing here changes data, and each user action is forwarded through a callback.
 * From billingStatus it works out isPro, freeLeft, canChat and canSend, then hands them to the top
 * bar and the content. The top bar, the content and the menu items open the tools and more menus
 * and the three dialogs by setting shared MutableState flags, which the code below reads.
 */
package com.dorlerex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dorlerex.app.data.BillingStatus
import com.dorlerex.app.data.ChatMessage
import com.dorlerex.app.data.Conversation
import com.dorlerex.app.data.PendingAttachment
import kotlinx.coroutines.launch

/**
 * The chat: a drawer of conversations around the top bar and the chat content, plus the search,
 * account and web-search dialogs and the tools and more menus that the bars open.
 */
@Composable
fun ChatScreen(
    chatTitle: String,
    model: String,
    activeConversationId: String?,
    conversations: List<Conversation>,
    messages: List<ChatMessage>,
    input: String,
    sending: Boolean,
    attachmentLoading: Boolean,
    voiceLoading: Boolean,
    error: String?,
    billingStatus: BillingStatus?,
    userEmail: String?,
    pendingAttachment: PendingAttachment?,
    onInputChange: (String) -> Unit,
    onModelChange: (String) -> Unit,
    onOpenConversation: (String) -> Unit,
    onDeleteConversation: (String) -> Unit,
    onSend: () -> Unit,
    onNewChat: () -> Unit,
    onUpgrade: () -> Unit,
    onSignOut: () -> Unit,
    onAttachImage: () -> Unit,
    onAttachFile: () -> Unit,
    onVoiceInput: () -> Unit,
    onClearAttachment: () -> Unit,
    onWebSearch: (String) -> Unit,
) {
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Click handlers are not suspend functions, so closing the drawer, which animates, is launched
    // in this composition-bound scope.
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Remembered so that the same requester stays attached across recompositions.
    val inputFocus = remember { FocusRequester() }
    // These flags and queries use plain remember, so they start over whenever the screen leaves
    // composition.
    val searchQuery = remember { mutableStateOf("") }
    val showSearch = remember { mutableStateOf(false) }
    val showAccount = remember { mutableStateOf(false) }
    val webQuery = remember { mutableStateOf("") }
    val showWebDialog = remember { mutableStateOf(false) }
    val showTools = remember { mutableStateOf(false) }
    val showMore = remember { mutableStateOf(false) }
    // Unknown billing counts as not Pro.
    val isPro = billingStatus?.hasActiveSubscription == true
    val freeLeft = billingStatus?.androidFreeMessagesRemaining
    // Unknown billing lets the user chat.
    val canChat = billingStatus?.canChat ?: true
    // Example: canChat true, not sending, no upload, input "  " and no attachment gives false; the
    // same with an attachment gives true, so an attachment alone can be sent.
    val canSend = canChat && !sending && !attachmentLoading && (input.isNotBlank() || pendingAttachment != null)
    // The drawer close is launched and not awaited, so onOpenConversation runs at once while the
    // drawer animates shut.
    val openFromDrawer = { id: String ->
        scope.launch { drawerState.close() }
        onOpenConversation(id)
    }

    // Keyed on the size, so the effect restarts only when a message is added or removed, not when
    // a message's text changes in place; a restart cancels a scroll still running.
    LaunchedEffect(messages.size) {
        // The target is the last item of the last layout. coerceAtLeast(1) keeps the index at 0
        // when the layout reports 0 items.
        if (messages.isNotEmpty()) listState.animateScrollToItem(listState.layoutInfo.totalItemsCount.coerceAtLeast(1) - 1)
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = Color.Black) {
                Text("Chats", color = SoftWhite, modifier = Modifier.padding(16.dp))
                LazyColumn(
                    modifier = Modifier.padding(horizontal = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // The key lambda maps each conversation to its id, so item state follows a
                    // conversation when the list changes. Ids must be unique, because a lazy list
                    // rejects duplicate keys.
                    items(
                        count = conversations.size,
                        key = ConversationDrawerKey({ (it as Conversation).id }, conversations),
                        contentType = ConversationDrawerContentType(ChatScreenNullItemKey, conversations),
                    ) { index ->
                        ConversationDrawerItem(conversations, activeConversationId, openFromDrawer, onDeleteConversation)(this, index)
                    }
                }
            }
        },
    ) {
        // The top bar gets the same search and account flags that the dialogs below read, which is
        // how it opens them.
        Scaffold(
            containerColor = Color.Black,
            topBar = {
                ChatScreenTopBar(
                    billingStatus, isPro, freeLeft, scope, drawerState, onNewChat, sending,
                    onAttachImage, canChat, attachmentLoading, searchQuery, showSearch, showAccount,
                )
            },
        ) { padding ->
            ChatScreenContent(
                model, sending, canChat, onModelChange, billingStatus, onUpgrade, isPro, freeLeft,
                messages.isEmpty(), attachmentLoading, onInputChange, scope, onAttachImage, listState,
                chatTitle, messages, error, pendingAttachment, onClearAttachment, input, voiceLoading,
                canSend, inputFocus, onSend, onVoiceInput, onAttachFile, webQuery, showWebDialog,
                showTools, showMore,
            )(padding)
            // A DropdownMenu is placed relative to its parent, so this box, which fills the padded
            // area with bottom-start alignment, anchors both menus at the lower left.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.BottomStart) {
                DropdownMenu(expanded = showTools.value, onDismissRequest = { showTools.value = false }) {
                    MenuItem("Attach image", showTools, onAttachImage)
                    MenuItem("Attach file", showTools, onAttachFile)
                    MenuItem("Voice input", showTools, onVoiceInput)
                    // The previous query is cleared before the dialog opens.
                    MenuItem("Web search", showTools) {
                        webQuery.value = ""
                        showWebDialog.value = true
                    }
                }
                DropdownMenu(expanded = showMore.value, onDismissRequest = { showMore.value = false }) {
                    MenuItem("New chat", showMore, onNewChat)
                    // The search starts empty each time, which lists every chat.
                    MenuItem("Search chats", showMore) {
                        searchQuery.value = ""
                        showSearch.value = true
                    }
                    MenuItem("Account", showMore) { showAccount.value = true }
                }
            }
        }
    }

    // Re-filtered on each recomposition from the live query. Trimming makes "  trip " match "Trip
    // plans", and a blank query matches every title, since every string contains the empty string.
    if (showSearch.value) {
        val found = conversations.filter { it.title.contains(searchQuery.value.trim(), ignoreCase = true) }
        AlertDialog(
            onDismissRequest = { showSearch.value = false },
            title = { Text("Search chats") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = searchQuery.value,
                        onValueChange = { searchQuery.value = it },
                        placeholder = { Text("Chat title") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The height is capped at 320dp, so a long result list scrolls inside the
                    // dialog.
                    LazyColumn(Modifier.heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Keys come from the filtered list by id, under the same uniqueness rule
                        // as the drawer.
                        items(
                            count = found.size,
                            key = SearchChatsKey({ (it as Conversation).id }, found),
                            contentType = SearchChatsContentType(SearchChatsNullKey, found),
                        ) { index ->
                            SearchChatsItem(found) { id ->
                                showSearch.value = false
                                // The dialog is hidden before the conversation opens; the drawer
                                // is not touched.
                                onOpenConversation(id)
                            }(this, index)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showSearch.value = false }) { Text("Close") } },
        )
    }

    if (showAccount.value) {
        AlertDialog(
            onDismissRequest = { showAccount.value = false },
            title = { Text("Account") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(userEmail.orEmpty())
                    // planName wins when present; otherwise the label comes from isPro, so null
                    // billing shows "Plan: Free".
                    Text("Plan: " + (billingStatus?.planName ?: if (isPro) "Pro" else "Free"))
                    if (!isPro) {
                        // Only non-Pro users see Upgrade, and the dialog closes before onUpgrade
                        // runs.
                        TextButton(onClick = { showAccount.value = false; onUpgrade() }) { Text("Upgrade") }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showAccount.value = false; onSignOut() }) { Text("Sign out") } },
            dismissButton = { TextButton(onClick = { showAccount.value = false }) { Text("Close") } },
        )
    }

    // Search stays disabled until the query has a non-blank character, and the query is sent
    // trimmed, so "  cats " becomes "cats".
    if (showWebDialog.value) {
        AlertDialog(
            onDismissRequest = { showWebDialog.value = false },
            title = { Text("Web search") },
            text = {
                OutlinedTextField(
                    value = webQuery.value,
                    onValueChange = { webQuery.value = it },
                    placeholder = { Text("Search the web") },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showWebDialog.value = false
                        onWebSearch(webQuery.value.trim())
                    },
                    enabled = webQuery.value.isNotBlank(),
                ) { Text("Search") }
            },
            dismissButton = { TextButton(onClick = { showWebDialog.value = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Shared by both menus: it hides the menu that owns it before running the action, so an action
 * that opens a dialog replaces the menu on screen.
 */
@Composable
private fun MenuItem(label: String, shown: MutableState<Boolean>, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(label) },
        onClick = {
            shown.value = false
            onClick()
        },
    )
}
