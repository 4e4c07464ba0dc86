/*
 * Key function of arity one that returns null for every conversation it is given.
 */
package com.dorlerex.app.ui

import com.dorlerex.app.data.Conversation

object ConversationItemsKey : (Conversation) -> Void? {
    override fun invoke(it: Conversation): Void? {
        return null
    }
}
