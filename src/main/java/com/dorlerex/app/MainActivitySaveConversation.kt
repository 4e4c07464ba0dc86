/*
 * Saves the given messages under convId with the current title and model, and returns the API
 * result unchanged.
 */
package com.dorlerex.app

import androidx.compose.runtime.MutableState
import com.dorlerex.app.data.ChatMessage

internal suspend fun saveConversation(
    activity: MainActivity,
    convId: String,
    finalMsgs: List<ChatMessage>,
    title: MutableState<String>,
    model: MutableState<String>,
): Result<Unit> = activity.api.saveConversation(convId, getTitle(title), getModel(model), finalMsgs)
