package com.dorlerex.app.data

/**
 * Role is a plain string, so any value is accepted here without checking.
 */
data class ChatMessage(
    val role: String,
    val content: String,
    val attachmentUrl: String? = null,
    val attachmentName: String? = null,
    val attachmentType: String? = null,
    val meta: MessageMeta? = null,
)

/** Delivery state of a message, e.g. "ok" for a finished reply. */
data class MessageMeta(
    val status: String,
)
