/*
 * One selectable chat model: an id and three display strings.
 */
package com.dorlerex.app.data

data class ChatModelOption(
    val id: String,
    val label: String,
    val subtitle: String,
    val detail: String,
)
