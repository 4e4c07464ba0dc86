/*
 * It holds no state, so one shared object serves every list.
 */
package com.dorlerex.app.ui

// Maps every item to null.
internal object SearchChatsNullKey : (Any?) -> Any? {
    override fun invoke(ignored: Any?): Any? = null
}
