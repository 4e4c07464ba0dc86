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
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
internal fun MainActivityOnCreateContent(activity: MainActivity) {
    var isLoggedIn by remember { mutableStateOf(activity.session.isLoggedIn()) }
    var loginEmail by remember { mutableStateOf("") }
    var loginPassword by remember { mutableStateOf("") }
    var loginLoading by remember { mutableStateOf(false) }
    var loginError by remember { mutableStateOf<String?>(null) }
    var activeConversationId by remember { mutableStateOf<String?>(null) }
    var chatTitle by remember { mutableStateOf("Vibre") }
    var selectedModel by remember { mutableStateOf("companion-fast") }
    val messages = remember { mutableStateListOf<ChatMessage>() }
    val conversations = remember { mutableStateListOf<Conversation>() }
    var input by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var chatError by remember { mutableStateOf<String?>(null) }
    var billingStatus by remember { mutableStateOf<BillingStatus?>(null) }
    var pendingAttachment by remember { mutableStateOf<PendingAttachment?>(null) }
    var attachmentLoading by remember { mutableStateOf(false) }
    var voiceLoading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    fun forceSignOut(reason: String) {
        ErrorLog.write(activity.applicationContext, "forceSignOut", reason)
        activity.session.clear()
        isLoggedIn = false
        billingStatus = null
        conversations.clear()
        messages.clear()
        activeConversationId = null
        pendingAttachment = null
        chatError = null
        loginError = "Session expired \u2014 sign in again."
    }

    fun isAuthFailure(message: String?): Boolean {
        val lower = (message ?: "").lowercase(Locale.ROOT)
        return lower.contains("unauthorized") ||
            lower.contains("session expired") ||
            lower.contains("invalid_token") ||
            lower.contains("jwt")
    }

    fun refreshBilling() {
        scope.launch {
            if (!activity.session.isLoggedIn()) return@launch
            val token = activity.session.requireToken() ?: return@launch
            runCatching {
                activity.apiClient.fetchBillingStatus(token)
            }.onSuccess { status ->
                billingStatus = status
            }.onFailure { error ->
                if (isAuthFailure(error.message)) {
                    forceSignOut(error.message.orEmpty())
                }
            }
        }
    }
    activity.billingRefresh = { refreshBilling() }

    fun handleAuthUri(uri: Uri) {
        val isHttpsCallback =
            (uri.scheme == "https" || uri.scheme == "http") &&
                uri.host == "companion.example" &&
                uri.path?.startsWith("/auth/app/callback") == true
        if (isHttpsCallback) {
            val code = uri.getQueryParameter("code").orEmpty()
            val state = uri.getQueryParameter("state").orEmpty()
            val verifier = activity.session.oauthCodeVerifier.orEmpty()
            val expectedState = activity.session.oauthState.orEmpty()
            if (code.isBlank() || state.isBlank() || verifier.isBlank()) {
                loginError = "Google sign-in incomplete"
                return
            }
            if (expectedState.isNotBlank() && state != expectedState) {
                loginError = "Google sign-in state mismatch"
                activity.session.clearOAuthPkce()
                return
            }
            loginLoading = true
            loginError = null
            scope.launch {
                runCatching {
                    activity.apiClient.exchangeOAuthCode(code, state, verifier)
                }.onSuccess { result ->
                    activity.session.clearOAuthPkce()
                    activity.session.saveSession(
                        desktopToken = result.desktopToken,
                        refreshToken = null,
                        email = result.email,
                        chatDefaultModelId = "companion-fast",
                    )
                    isLoggedIn = true
                }.onFailure { error ->
                    loginError = error.toCompanionUserMessage()
                }
                loginLoading = false
            }
            return
        }
        if (uri.scheme != "vibre" || uri.host != "auth") return
        // Only accept tokens for a sign-in that this app started
        val pendingVerifier = activity.session.oauthCodeVerifier.orEmpty()
        val pendingState = activity.session.oauthState.orEmpty()
        if (pendingVerifier.isBlank() && pendingState.isBlank()) return
        // Tokens arrive in the URI fragment as key=value pairs
        val fragment = uri.fragment.orEmpty()
        if (fragment.isBlank()) {
            loginError = "Google sign-in incomplete"
            return
        }
        val params = fragment.split("&").associate { part ->
            val i = part.indexOf("=")
            if (i < 0) part to "" else Uri.decode(part.substring(0, i)) to Uri.decode(part.substring(i + 1))
        }
        val returnedState = params["state"]
        if (returnedState != null && pendingState.isNotBlank() && returnedState != pendingState) {
            loginError = "Google sign-in state mismatch"
            activity.session.clearOAuthPkce()
            return
        }
        val access = params["access_token"].orEmpty()
        val refresh = params["refresh_token"]
        if (access.isBlank()) {
            loginError = "Google sign-in incomplete"
            return
        }
        loginLoading = true
        loginError = null
        scope.launch {
            runCatching {
                activity.apiClient.exchangeSupabaseTokens(accessToken = access, refreshToken = refresh)
            }.onSuccess { result ->
                activity.session.clearOAuthPkce()
                activity.session.saveSession(
                    desktopToken = result.desktopToken,
                    refreshToken = result.refreshToken,
                    email = result.email,
                    chatDefaultModelId = "companion-fast",
                )
                isLoggedIn = true
            }.onFailure { error ->
                loginError = error.toCompanionUserMessage()
            }
            loginLoading = false
        }
    }
    activity.authDeepLinkHandler = { uri -> handleAuthUri(uri) }

    fun handleImageUri(uri: Uri) {
        scope.launch {
            attachmentLoading = true
            chatError = null
            runCatching { activity.loadImageAttachment(uri) }
                .onSuccess { pendingAttachment = it }
                .onFailure { error -> chatError = error.toCompanionUserMessage() }
            attachmentLoading = false
        }
    }

    fun handleFileUri(uri: Uri) {
        scope.launch {
            attachmentLoading = true
            chatError = null
            runCatching { activity.loadFileAttachment(uri) }
                .onSuccess { pendingAttachment = it }
                .onFailure { error -> chatError = error.toCompanionUserMessage() }
            attachmentLoading = false
        }
    }

    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        handleImageUri(uri)
    }

    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        handleFileUri(uri)
    }

    val speechLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        voiceLoading = false
        if (result.resultCode != android.app.Activity.RESULT_OK) {
            return@rememberLauncherForActivityResult
        }
        val data = result.data
        val spoken = data?.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
            ?.trim()
            .orEmpty()
        if (spoken.isNotEmpty()) {
            input = if (input.isBlank()) spoken else "${input.trimEnd()} $spoken"
        }
    }

    val audioPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            chatError = "Microphone permission required for voice input"
            return@rememberLauncherForActivityResult
        }
        voiceLoading = true
        val speechIntent = activity.speechIntent()
        speechLauncher.launch(speechIntent)
    }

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

    fun sendMessage() {
        val attachment = pendingAttachment
        val trimmed = input.trim()
        if (trimmed.isEmpty() && attachment == null) return
        if (sending || attachmentLoading) return
        if (billingStatus?.let { !it.canChat } == true) {
            chatError = "subscription_required"
            return
        }
        val conversationId = activeConversationId ?: return
        val outgoingContent = composeOutgoingMessage(text = trimmed, attachment = attachment)
        input = ""
        pendingAttachment = null
        chatError = null
        sending = true
        val nextMessages = messages.toList() + ChatMessage(role = "user", content = outgoingContent)
        messages.clear()
        messages.addAll(nextMessages)
        if (chatTitle == "New chat" || chatTitle == "Vibre") {
            val titleSeed = trimmed.ifBlank { attachment?.displayName ?: "New chat" }
            chatTitle = titleSeed.take(42)
        }
        scope.launch {
            val token = activity.session.requireToken()
            if (token == null) {
                sending = false
                return@launch
            }
            runCatching {
                activity.apiClient.sendCompanionChat(
                    token = token,
                    messages = nextMessages,
                    model = selectedModel,
                    activeConversationId = conversationId,
                    workspaceTitle = chatTitle,
                )
            }.onSuccess { result ->
                messages.clear()
                messages.addAll(result.messages)
                activeConversationId = result.activeConversationId ?: activeConversationId
                chatTitle = result.workspaceTitle ?: chatTitle
                result.model?.let { selectedModel = it }
                runCatching { activity.apiClient.listConversations(token) }
                    .onSuccess { list ->
                        conversations.clear()
                        conversations.addAll(list)
                    }
                refreshBilling()
            }.onFailure { error ->
                if (isAuthFailure(error.message)) {
                    forceSignOut(error.message.orEmpty())
                    return@onFailure
                }
                if (error.toCompanionUserMessage() == "subscription_required") {
                    chatError = "subscription_required"
                    refreshBilling()
                } else {
                    chatError = error.toCompanionUserMessage()
                    val assistantFallback = rethrowCancellationOr(error) {
                        "I'm having trouble connecting to the cloud. " +
                            (it.toCompanionUserMessage().ifBlank { "Try again in a moment." })
                    }
                    messages.clear()
                    messages.addAll(
                        nextMessages + ChatMessage(role = "assistant", content = assistantFallback),
                    )
                }
            }
            sending = false
        }
    }

    val refreshConversations = {
        scope.launch {
            val token = activity.session.requireToken() ?: return@launch
            runCatching { activity.apiClient.listConversations(token) }
                .onSuccess { list ->
                    conversations.clear()
                    conversations.addAll(list)
                }
        }
    }

    fun startNewChat(model: String = selectedModel) {
        scope.launch {
            val token = activity.session.requireToken() ?: return@launch
            selectedModel = model
            messages.clear()
            activeConversationId = null
            chatTitle = "New chat"
            pendingAttachment = null
            chatError = null
            runCatching {
                activity.apiClient.companionChat(
                    token = token,
                    messages = emptyList(),
                    model = model,
                    action = "new_conversation",
                )
            }.onSuccess { result ->
                activeConversationId = result.activeConversationId
                chatTitle = result.workspaceTitle ?: chatTitle
                result.model?.let { selectedModel = it }
                runCatching { activity.apiClient.listConversations(token) }
                    .onSuccess { list ->
                        conversations.clear()
                        conversations.addAll(list)
                    }
            }.onFailure { error ->
                chatError = error.toCompanionUserMessage()
            }
        }
    }

    val openConversation = { id: String ->
        scope.launch {
            val token = activity.session.requireToken() ?: return@launch
            runCatching { activity.apiClient.openConversation(token, id) }
                .onSuccess { open ->
                    messages.clear()
                    messages.addAll(open.messages)
                    activeConversationId = open.conversation?.id
                    chatTitle = open.conversation?.title ?: "Vibre"
                    selectedModel = open.conversation?.modelId ?: selectedModel
                    pendingAttachment = null
                    chatError = null
                }
                .onFailure { error ->
                    chatError = error.toCompanionUserMessage()
                }
        }
    }

    val bootstrapChat = {
        scope.launch {
            val token = activity.session.requireToken() ?: return@launch
            chatError = null
            runCatching { activity.apiClient.keepAlive(token) }
                .onFailure { keepAliveError ->
                    if (isAuthFailure(keepAliveError.message)) {
                        forceSignOut(keepAliveError.message.orEmpty())
                        return@launch
                    }
                }
            runCatching { activity.apiClient.getBootstrap(token) }
                .onSuccess { bootstrap ->
                    activity.session.saveChatDefaultModelId(bootstrap.model)
                    selectedModel = bootstrap.chat.selectedModel ?: bootstrap.model.ifBlank { "companion-fast" }
                    chatTitle = bootstrap.chat.workspaceTitle?.ifBlank { "Vibre" } ?: "Vibre"
                    activeConversationId = bootstrap.chat.activeConversationId
                    messages.clear()
                    messages.addAll(bootstrap.chat.messages)
                    conversations.clear()
                    conversations.addAll(bootstrap.chat.conversations)
                    if (bootstrap.chat.error.isNotBlank()) {
                        chatError = bootstrap.chat.error
                    }
                }.onFailure { error ->
                    chatError = error.toCompanionUserMessage()
                    runCatching { activity.apiClient.getCompanionModel(token) }
                        .onSuccess { model ->
                            activity.session.saveChatDefaultModelId(model)
                            selectedModel = model
                            scope.launch {
                                runCatching { activity.apiClient.listConversations(token) }
                                    .onSuccess { list ->
                                        conversations.clear()
                                        conversations.addAll(list)
                                    }
                            }
                        }.onFailure { modelError ->
                            chatError = modelError.toCompanionUserMessage()
                        }
                }
        }
    }

    val startGoogleSignIn = {
        loginError = null
        loginLoading = true
        scope.launch {
            runCatching { activity.apiClient.startGoogleOAuth(activity.session.deviceId) }
                .onSuccess { start ->
                    activity.session.saveOAuthPkce(state = start.state, codeVerifier = start.codeVerifier)
                    activity.openCustomTab(start.url)
                }
                .onFailure { error ->
                    loginError = error.toCompanionUserMessage()
                    loginLoading = false
                }
        }
    }

    LaunchedEffect(isLoggedIn) {
        if (isLoggedIn) {
            refreshConversations()
            bootstrapChat()
            refreshBilling()
        }
    }

    LaunchedEffect(activity.intent) {
        activity.intent?.data?.let { handleAuthUri(it) }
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
                    runCatching {
                        activity.apiClient.exchangePassword(loginEmail.trim(), loginPassword)
                    }.onSuccess { result ->
                        activity.session.saveSession(
                            desktopToken = result.desktopToken,
                            refreshToken = null,
                            email = result.email,
                            chatDefaultModelId = "companion-fast",
                        )
                        isLoggedIn = true
                    }.onFailure { error ->
                        loginError = error.toCompanionUserMessage()
                    }
                    loginLoading = false
                }
            },
            onGoogleSignIn = { startGoogleSignIn() },
            onCreateAccount = { activity.openUrl("https://companion.example/signup") },
        )
    } else {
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
                    selectedModel = next
                    startNewChat(next)
                }
            },
            onOpenConversation = { id ->
                if (id != activeConversationId) openConversation(id)
            },
            onDeleteConversation = { id ->
                scope.launch {
                    val token = activity.session.requireToken() ?: return@launch
                    runCatching { activity.apiClient.deleteConversation(token, id) }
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
                    val token = activity.session.requireToken() ?: return@launch
                    runCatching { activity.apiClient.activateFreePlan(token) }
                        .onSuccess { status -> billingStatus = status }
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
