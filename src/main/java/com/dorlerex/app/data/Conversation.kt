/*
 * A conversation's id, title, model and messages, empty unless supplied.
 */
package com.dorlerex.app.data

data class Conversation(
    val id: String,
    val title: String,
    val model: String,
    val messages: List<ChatMessage> = emptyList(),
)
