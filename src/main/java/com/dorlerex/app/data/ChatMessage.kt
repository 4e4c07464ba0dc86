package com.dorlerex.app.data

/**
 * Role is a plain string, so any value is accepted here without checking.
 */
data class ChatMessage(
    val role: String,
    val content: String,
)
