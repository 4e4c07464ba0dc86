/*
 * Plain getters and setters over the screen's Compose MutableState values, so top-level functions
 * can read and write them without property delegates. Each one only reads or assigns value, so a
 * write recomposes readers exactly as a direct assignment would.
 */
package com.dorlerex.app

import androidx.compose.runtime.MutableState
import com.dorlerex.app.data.BillingStatus
import com.dorlerex.app.data.PendingAttachment

// One-line accessors of the screen's states, as the top-level functions read and write them.
internal fun isLoggedIn(state: MutableState<Boolean>): Boolean = state.value
internal fun setLoggedIn(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun getEmail(state: MutableState<String>): String = state.value
internal fun getPassword(state: MutableState<String>): String = state.value
/**
 * Null clears the message.
 */
internal fun setAuthError(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setAuthLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun getChatError(state: MutableState<String?>): String? = state.value
internal fun setChatError(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setChatLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Null is the value forceSignOut assigns on sign-out, when no conversation stays open.
 */
internal fun setConversationId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun getTitle(state: MutableState<String>): String = state.value
internal fun setTitle(state: MutableState<String>, value: String) { state.value = value }
internal fun getModel(state: MutableState<String>): String = state.value
internal fun setModel(state: MutableState<String>, value: String) { state.value = value }
internal fun setAttachment(state: MutableState<PendingAttachment?>, value: PendingAttachment?) { state.value = value }
/**
 * Null means no billing status is known; ChatScreen then treats the user as not Pro but able to
 * chat.
 */
internal fun setBilling(state: MutableState<BillingStatus?>, value: BillingStatus?) { state.value = value }
