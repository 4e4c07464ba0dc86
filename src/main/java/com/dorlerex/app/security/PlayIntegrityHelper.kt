package com.dorlerex.app.security

import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

object PlayIntegrityHelper {
    /**
     * Google Play Integrity API se token mangta hai.
     *
     * FAIL-OPEN: koi bhi error ya blank token → `null` token, login block nahi hota.
     * [cloudProjectNumber] khali ho to request mein project number nahi bheja jata.
     */
    private const val cloudProjectNumber: String = ""

    /**
     * Blocks up to 20 seconds, so it must not run on the main thread.
     */
    fun requestToken(context: Context, nonce: String): String? {
        return try {
            val manager = IntegrityManagerFactory.create(context.applicationContext)
            val builder = IntegrityTokenRequest.builder().setNonce(nonce)
            val projectNumber = cloudProjectNumber.trim()
            // toLong throws on a non-numeric value, which the catch turns into a null token.
            if (projectNumber.isNotEmpty()) builder.setCloudProjectNumber(projectNumber.toLong())
            val task = manager.requestIntegrityToken(builder.build())
            Tasks.await(task, 20, TimeUnit.SECONDS).token().takeIf { it.isNotBlank() }
        } catch (e: Throwable) {
            null // fail-open
        }
    }

    fun randomNonce(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        // 32 random bytes give a 43-character URL-safe string with no padding or line breaks.
        return Base64.encodeToString(bytes, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
    }
}
