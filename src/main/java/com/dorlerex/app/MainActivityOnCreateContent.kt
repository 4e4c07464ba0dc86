/*
 * Builds the activity's whole Compose UI and switches between a login screen and a chat screen on
 * one logged-in flag. State lives in holders remembered across recompositions. The holder objects
 * themselves are passed to top-level helpers such as sendMessage, refreshBilling and
 * openConversation, so those helpers can write their results straight back into the UI. Local
 * functions with the same names wrap those helpers in launches on one remembered coroutine scope.
 * The activity receives two callbacks, billingRefresh and authDeepLinkHandler, so that events from
 * outside reach this state.
 */
package com.dorlerex.app

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.dorlerex.app.data.BillingStatus
import com.dorlerex.app.data.ChatMessage
import com.dorlerex.app.data.Conversation
import com.dorlerex.app.data.PendingAttachment
import com.dorlerex.app.ui.ChatScreen
import com.dorlerex.app.ui.LoginScreen
import java.net.URLEncoder
import kotlinx.coroutines.launch

@Composable
internal fun MainActivityOnCreateContent(activity: MainActivity) {
    // The login flag is read from the session only on first composition; after that it changes
    // only through this state. Most values are held twice: the State holder is handed to helpers,
    // and a delegated var is used here. Both point at the same state, so a write through either
    // one shows in the other.
    val isLoggedInState = remember { mutableStateOf(activity.session.isLoggedIn()) }
    var isLoggedIn by isLoggedInState
    val loginEmailState = remember { mutableStateOf("") }
    var loginEmail by loginEmailState
    val loginPasswordState = remember { mutableStateOf("") }
    var loginPassword by loginPasswordState
    val loginLoadingState = remember { mutableStateOf(false) }
    var loginLoading by loginLoadingState
    val loginErrorState = remember { mutableStateOf<String?>(null) }
    var loginError by loginErrorState
    val activeConversationIdState = remember { mutableStateOf<String?>(null) }
    var activeConversationId by activeConversationIdState
    // "Vibre" and "New chat" act as placeholder titles. sendMessage replaces the title only while
    // it equals one of them.
    val chatTitleState = remember { mutableStateOf("Vibre") }
    var chatTitle by chatTitleState
    val selectedModelState = remember { mutableStateOf("companion-fast") }
    var selectedModel by selectedModelState
    // Snapshot lists are changed in place, never replaced, because helpers receive these same list
    // objects.
    val messages = remember { mutableStateListOf<ChatMessage>() }
    val conversations = remember { mutableStateListOf<Conversation>() }
    // input and voiceLoading get no separate holder because no helper receives them.
    var input by remember { mutableStateOf("") }
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    val chatErrorState = remember { mutableStateOf<String?>(null) }
    var chatError by chatErrorState
    val billingStatusState = remember { mutableStateOf<BillingStatus?>(null) }
    var billingStatus by billingStatusState
    val pendingAttachmentState = remember { mutableStateOf<PendingAttachment?>(null) }
    var pendingAttachment by pendingAttachmentState
    val attachmentLoadingState = remember { mutableStateOf(false) }
    var attachmentLoading by attachmentLoadingState
    var voiceLoading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Login is checked inside the coroutine, so a refresh requested after sign-out does nothing.
    fun refreshBilling() {
        scope.launch {
            if (!activity.session.isLoggedIn()) return@launch
            refreshBilling(
                activity, billingStatusState, conversations, messages, isLoggedInState,
                activeConversationIdState, pendingAttachmentState, chatErrorState, loginErrorState,
            )
        }
    }
    // Reassigned on every recomposition, so the activity always holds a callback bound to the
    // current scope and state holders.
    activity.billingRefresh = { refreshBilling() }

    // This wrapper does not launch; the scope is passed so the helper can launch work itself.
    fun handleAuthUri(uri: Uri) {
        handleAuthUri(activity, scope, loginErrorState, loginLoadingState, isLoggedInState, uri)
    }
    activity.authDeepLinkHandler = { uri -> handleAuthUri(uri) }

    fun handleImageUri(uri: Uri) {
        scope.launch {
            activity.handleImageUri(attachmentLoadingState, chatErrorState, uri, pendingAttachmentState)
        }
    }

    fun handleFileUri(uri: Uri) {
        scope.launch {
            activity.handleFileUri(attachmentLoadingState, chatErrorState, uri, pendingAttachmentState)
        }
    }

    // GetContent yields null when the picker is cancelled, and that case is ignored.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        handleImageUri(uri)
    }

    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        handleFileUri(uri)
    }

    // voiceLoading is cleared on every result, including a cancelled one, before the result code
    // is checked.
    val speechLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        voiceLoading = false
        if (result.resultCode != android.app.Activity.RESULT_OK) {
            return@rememberLauncherForActivityResult
        }
        val data = result.data
        // Only the first recognition result is used, trimmed; a missing extra or empty list gives
        // an empty string and leaves the input unchanged.
        val spoken = data?.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
            ?.trim()
            .orEmpty()
        if (spoken.isNotEmpty()) {
            // Appends to existing text with one space: input "Hello  " plus spoken "world" gives
            // "Hello world".
            input = if (input.isBlank()) spoken else "${input.trimEnd()} $spoken"
        }
    }

    // Runs only after the permission prompt answers; when granted it starts recognition the same
    // way as the direct path in startVoiceInput.
    val audioPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            chatError = "Microphone permission required for voice input"
            return@rememberLauncherForActivityResult
        }
        voiceLoading = true
        val speechIntent = activity.speechIntent()
        // launch can throw when no app handles the speech intent, so the failure resets
        // voiceLoading and shows an error instead of crashing.
        runCatching { speechLauncher.launch(speechIntent) }
            .onFailure {
                voiceLoading = false
                chatError = "Speech recognition unavailable on this device"
            }
    }

    // The permission prompt is skipped when RECORD_AUDIO is already granted.
    fun startVoiceInput() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            voiceLoading = true
            runCatching { speechLauncher.launch(activity.speechIntent()) }
                .onFailure {
                    voiceLoading = false
                    chatError = "Speech recognition unavailable on this device"
                }
            return
        }
        audioPermission.launch(Manifest.permission.RECORD_AUDIO)
    }

    // Prepends the pending attachment to the text that goes to the model
    fun composeOutgoingMessage(text: String, attachment: PendingAttachment?): String {
        if (attachment == null) return text
        val builder = StringBuilder()
        // Example: an image named cat.png with url u and blank text gives the marker line, the
        // system line holding u, a blank line, then "Analyze this image in detail.". A file gives
        // a fenced block of its text content, or an empty block when that content is null.
        when (attachment.kind) {
            PendingAttachment.Kind.IMAGE -> {
                builder.append("[[vibre_image|${attachment.displayName}|${attachment.url}]]\n")
                builder.append("(System: attached image URL for analysis: ${attachment.url})\n\n")
            }
            PendingAttachment.Kind.FILE -> {
                builder.append("Attached file: `${attachment.displayName}`\n")
                builder.append("```\n")
                builder.append(attachment.textContent ?: "")
                builder.append("\n```\n\n")
            }
        }
        if (text.isNotBlank()) {
            builder.append(text)
        } else if (attachment.kind == PendingAttachment.Kind.IMAGE) {
            builder.append("Analyze this image in detail.")
        } else {
            builder.append("Summarize and explain this file.")
        }
        return builder.toString()
    }

    // The guards run in this order: nothing to send, a send or attachment load already in
    // progress, known billing that forbids chat, and no active conversation. A null billing status
    // does not block sending. All of them return before the input or attachment is cleared.
    fun sendMessage() {
        val attachment = pendingAttachment
        val trimmed = input.trim()
        if (trimmed.isEmpty() && attachment == null) return
        if (sending || attachmentLoading) return
        if (billingStatus?.let { !it.canChat } == true) {
            // The error holds the code string "subscription_required", not readable text.
            chatError = "subscription_required"
            return
        }
        val conversationId = activeConversationId ?: return
        val outgoingContent = composeOutgoingMessage(text = trimmed, attachment = attachment)
        input = ""
        pendingAttachment = null
        chatError = null
        sending = true
        // The list is rebuilt rather than appended to, and the same nextMessages snapshot is
        // handed to the helper as the history to send.
        val nextMessages = messages.toList() + ChatMessage(role = "user", content = outgoingContent)
        messages.clear()
        messages.addAll(nextMessages)
        // Example: blank text with attachment "report.pdf" gives the title "report.pdf". The title
        // seed is cut to 42 characters.
        if (chatTitle == "New chat" || chatTitle == "Vibre") {
            val titleSeed = trimmed.ifBlank { attachment?.displayName ?: "New chat" }
            chatTitle = titleSeed.take(42)
        }
        scope.launch {
            val token = activity.session.requireToken()
            // On a missing token only sending is reset. The cleared input and attachment are not
            // restored, and the user message stays in the list.
            if (token == null) {
                sending = false
                return@launch
            }
            sendMessage(
                messages, activity, nextMessages, selectedModelState, conversations, chatErrorState,
                conversationId, chatTitleState, scope, billingStatusState, isLoggedInState,
                activeConversationIdState, pendingAttachmentState, loginErrorState, sendingState,
            )
        }
    }

    val refreshConversations = {
        scope.launch {
            refreshConversationList(activity, conversations)
        }
    }

    // The default model is read at call time. Local state is cleared before the helper runs, so
    // the old messages vanish while the new chat is being set up.
    fun startNewChat(model: String = selectedModel) {
        scope.launch {
            selectedModel = model
            messages.clear()
            activeConversationId = null
            chatTitle = "New chat"
            pendingAttachment = null
            chatError = null
            startNewChat(
                activity, model, messages, activeConversationIdState, chatTitleState, selectedModelState,
                pendingAttachmentState, chatErrorState, scope, conversations,
            )
        }
    }

    val openConversation = { id: String ->
        scope.launch {
            openConversation(
                activity, id, chatErrorState, sendingState, messages, activeConversationIdState,
                chatTitleState, selectedModelState, pendingAttachmentState,
            )
        }
    }

    val bootstrapChat = {
        scope.launch {
            BootstrapOnLoginState(
                isLoggedInState, scope, activity, conversations, messages, chatErrorState, billingStatusState,
                activeConversationIdState, pendingAttachmentState, loginErrorState, selectedModelState, chatTitleState,
            ).run()
        }
    }

    // The error and loading flags are set before the launch, so the login screen shows loading at
    // once.
    val startGoogleSignIn = {
        loginError = null
        loginLoading = true
        scope.launch {
            startGoogleOAuth(activity, loginErrorState, loginLoadingState)
        }
    }

    // Keyed on the flag, so this reruns only when login state changes and does nothing on logout.
    // Each call only launches a coroutine, so the three tasks run at the same time rather than one
    // after another.
    LaunchedEffect(isLoggedIn) {
        if (isLoggedIn) {
            refreshConversations()
            bootstrapChat()
            refreshBilling()
        }
    }

    // Reruns whenever the activity's intent object changes. HandleIntentUriState runs inside the
    // effect itself, and billing is refreshed afterwards only when logged in.
    LaunchedEffect(activity.intent) {
        HandleIntentUriState(
            activity, scope, billingStatusState, conversations, messages, isLoggedInState, activeConversationIdState,
            pendingAttachmentState, chatErrorState, loginErrorState, loginLoadingState,
        ).run()
        if (isLoggedIn) {
            refreshBilling()
        }
    }

    if (!isLoggedIn) {
        LoginScreen(
            email = loginEmail,
            password = loginPassword,
            loading = loginLoading,
            error = loginError,
            onEmailChange = { loginEmail = it },
            onPasswordChange = { loginPassword = it },
            onSubmit = {
                loginError = null
                loginLoading = true
                scope.launch {
                    // LoginRequestState reads the email and password from their holders and
                    // updates the login flag, error and loading state itself.
                    LoginRequestState(
                        activity, loginEmailState, loginPasswordState, isLoggedInState, loginErrorState, loginLoadingState,
                    ).run()
                }
            },
            onGoogleSignIn = { startGoogleSignIn() },
            onCreateAccount = { activity.openUrl("https://companion.example/signup") },
        )
    } else {
        // The lists are copied so ChatScreen gets fixed snapshots instead of the live state lists.
        ChatScreen(
            chatTitle = chatTitle,
            model = selectedModel,
            activeConversationId = activeConversationId,
            conversations = conversations.toList(),
            messages = messages.toList(),
            input = input,
            sending = sending,
            attachmentLoading = attachmentLoading,
            voiceLoading = voiceLoading,
            error = chatError,
            billingStatus = billingStatus,
            userEmail = activity.session.email,
            pendingAttachment = pendingAttachment,
            onInputChange = { input = it },
            onModelChange = { next ->
                if (next != selectedModel && !sending) {
                    // A model change is ignored while a send is in progress. Otherwise it always
                    // starts a fresh chat with the new model.
                    selectedModel = next
                    startNewChat(next)
                }
            },
            onOpenConversation = { id ->
                if (id != activeConversationId) openConversation(id)
            },
            onDeleteConversation = { id ->
                scope.launch {
                    // The conversation is removed locally only after the server delete succeeds.
                    // If it was the open one, the first remaining conversation is opened, or a new
                    // chat is started when none remain.
                    activity.api.deleteConversation(id)
                        .onSuccess {
                            conversations.removeAll { it.id == id }
                            if (activeConversationId == id) {
                                val next = conversations.firstOrNull()
                                if (next != null) openConversation(next.id) else startNewChat()
                            }
                        }
                        .onFailure { error ->
                            chatError = error.toCompanionUserMessage()
                        }
                }
            },
            onSend = { sendMessage() },
            onNewChat = { startNewChat() },
            onUpgrade = {
                scope.launch {
                    // A checkout URL from the API opens in a custom tab; failures appear as the
                    // chat error.
                    activity.api.createCheckoutUrl()
                        .onSuccess { url -> activity.openCustomTab(url) }
                        .onFailure { error ->
                            chatError = error.toCompanionUserMessage()
                        }
                }
            },
            onSignOut = {
                activity.session.clear()
                isLoggedIn = false
                messages.clear()
                conversations.clear()
                activeConversationId = null
                billingStatus = null
                pendingAttachment = null
            },
            onAttachImage = { imagePicker.launch("image/*") },
            onAttachFile = { filePicker.launch("*/*") },
            onVoiceInput = { startVoiceInput() },
            onClearAttachment = { pendingAttachment = null },
            onWebSearch = { query ->
                activity.openCustomTab("https://duckduckgo.com/?q=${URLEncoder.encode(query, "UTF-8")}")
                input = "Research this using current web knowledge and answer thoroughly:\n$query"
                sendMessage()
            },
        )
    }
}
