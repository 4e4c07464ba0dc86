/*
 * A function object that returns null as the key for any item, whatever its value or type.
 */
package com.dorlerex.app.ui

internal object ChatScreenNullItemKey : (Any?) -> Any? {
                    override fun invoke(item: Any?): Any? = null
}
