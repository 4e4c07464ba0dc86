/*
 * Fixed catalogue of four chat models, with a default id and a lookup from id to display label.
 */
package com.dorlerex.app.data

object ChatModels {
    /**
     * Matches the id of the first entry in all.
     */
    const val DEFAULT_ID = "companion-fast"

    val all = listOf(
        ChatModelOption(
            id = "companion-fast",
            label = "Companion",
            subtitle = "Uncensored chat",
            detail = "Emotional & engaging",
        ),
        ChatModelOption(
            id = "companion-vision",
            label = "Vision",
            subtitle = "See images",
            detail = "Describe & analyze photos",
        ),
        ChatModelOption(
            id = "uncensored-3b",
            label = "Code Fast",
            subtitle = "Uncensored coder",
            detail = "Quick & accurate",
        ),
        ChatModelOption(
            id = "qwythos-fast",
            label = "Quality",
            subtitle = "Stronger answers",
            detail = "Deep & detailed",
        ),
    )

    /**
     * Linear search by id; an unknown id is returned unchanged, so labelFor("x") gives "x" rather
     * than failing.
     */
    fun labelFor(id: String): String =
        all.find { it.id == id }?.label ?: id
}
