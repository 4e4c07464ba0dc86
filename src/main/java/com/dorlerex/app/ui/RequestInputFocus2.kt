/*
 * Asks the given requester for focus and catches every Throwable, so a failed request never
 * reaches the caller.
 */
package com.dorlerex.app.ui

import androidx.compose.ui.focus.FocusRequester

private suspend fun requestInputFocus2(inputFocus: FocusRequester) {
    try { 
        inputFocus.requestFocus() 
    } catch (_: Throwable) {
        // Ignore focus request errors
    }
}
