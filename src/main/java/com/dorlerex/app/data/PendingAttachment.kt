package com.dorlerex.app.data

/** Image or file attached in chat. */
data class PendingAttachment(
    val kind: Kind,
    val displayName: String,
    val url: String? = null,
    val textContent: String? = null,
    val contentType: String? = null,
) {
    /**
     * Either url or textContent may carry the payload; both are optional for every kind.
     */
    enum class Kind { IMAGE, FILE }
}
