/*
 * Builds the chat screen's black top app bar, whose title shows billing and free-usage details
 * through ChatScreenTitle. Every button works through state or callbacks the caller owns: the
 * search and account buttons set flags to true, while the new-chat and image buttons call the
 * passed lambdas. The menu button opens the drawer in a coroutine on the given scope, because
 * DrawerState.open suspends.
 */
package com.dorlerex.app.ui

import androidx.compose.material3.DrawerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.dorlerex.app.data.BillingStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The search button clears searchQuery before showing search, so each search opens empty. New chat
 * is disabled while loading. Image picking needs canChat to be true and neither loading nor
 * uploading.
 */
@Composable
fun ChatScreenTopBar(
    billing: BillingStatus?,
    isPro: Boolean,
    freeLeft: Int?,
    scope: CoroutineScope,
    drawerState: DrawerState,
    onNewChat: () -> Unit,
    loading: Boolean,
    onPickImage: () -> Unit,
    canChat: Boolean,
    uploading: Boolean,
    searchQuery: MutableState<String>,
    showSearch: MutableState<Boolean>,
    showAccount: MutableState<Boolean>
) {
    TopAppBar(
        title = { ChatScreenTitle(billing, isPro, freeLeft) },
        navigationIcon = {
            IconButton(onClick = { scope.launch { drawerState.open() } }) {
                Text("☰")
            }
        },
        actions = {
            IconButton(onClick = { searchQuery.value = ""; showSearch.value = true }) { Text("🔎") }
            IconButton(onClick = onNewChat, enabled = !loading) { Text("+") }
            IconButton(onClick = onPickImage, enabled = canChat && !loading && !uploading) { Text("📎") }
            IconButton(onClick = { showAccount.value = true }) { Text("👤") }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Black,
            titleContentColor = SoftWhite,
            navigationIconContentColor = SoftWhite,
            actionIconContentColor = SoftWhite
        )
    )
}
