package com.dorlerex.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.speech.RecognizerIntent
import android.util.Base64
import android.webkit.MimeTypeMap
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.browser.customtabs.CustomTabsIntent
import com.dorlerex.app.data.VibreApi
import com.dorlerex.app.ui.VibreTheme
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale

class MainActivity : ComponentActivity() {
    lateinit var session: SessionStore
    lateinit var api: VibreApi

    /** Set by the screen; a new `vibre://billing` link refreshes the billing status through it. */
    var billingRefresh: (() -> Unit)? = null

    /** Set by the screen; a new sign-in return link is handed to it. */
    var authDeepLinkHandler: ((Uri) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionStore(this)
        api = VibreApi(this, session)
        setContent { VibreTheme { MainActivityOnCreateContent(this) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Not kept as the activity's intent: the screen handles the launch intent's link once, and
        // a new link only here.
        val uri = intent.data ?: return
        if (uri.host == "billing") billingRefresh?.invoke() else authDeepLinkHandler?.invoke(uri)
    }

    fun openCustomTab(url: String) {
        CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url))
    }

    fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun speechIntent(): Intent =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())

    /** A PKCE code verifier: 32 random bytes, base64url without padding (43 characters). */
    fun pkceVerifier(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return base64Url(bytes)
    }

    /** The S256 challenge of RFC 7636: base64url(SHA-256(ASCII(verifier))) without padding. */
    fun pkceChallengeS256(verifier: String): String =
        base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    private fun base64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)

    fun queryDisplayName(uri: Uri): String? = runCatching {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull() ?: uri.lastPathSegment

    fun guessMime(name: String): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase(Locale.ROOT))
}
