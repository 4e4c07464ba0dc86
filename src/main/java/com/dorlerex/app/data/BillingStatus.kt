/*
 * Immutable snapshot of access, subscription and verification flags, with nullable plan and count
 * fields.
 */
package com.dorlerex.app.data

data class BillingStatus(
    val canAccessInference: Boolean,
    val canChat: Boolean,
    val hasActiveSubscription: Boolean,
    val emailVerified: Boolean,
    val subscriptionStatus: String?,
    val planName: String?,
    val androidFreeMessagesRemaining: Int?,
)
