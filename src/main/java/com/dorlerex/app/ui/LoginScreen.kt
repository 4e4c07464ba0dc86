/*
 * Draws a stateless sign-in form: the caller owns email, password, loading and error, and receives
 * every edit and button press through the callbacks. Typing calls onEmailChange or
 * onPasswordChange, and the new text only appears once the caller passes it back in. While loading
 * is true, both sign-in buttons are disabled and the primary one reads "Signing in…". The
 * create-account link stays clickable even then.
 */
package com.dorlerex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Sign-in screen: email and password, Google sign-in and a link to create an account. */
@Composable
fun LoginScreen(
    email: String,
    password: String,
    loading: Boolean,
    error: String?,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onGoogleSignIn: () -> Unit,
    onCreateAccount: () -> Unit,
) {
    // Fills the screen in black; spacedBy with CenterVertically puts 12 dp between the children
    // and centres the whole group vertically instead of pinning it to the top.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Vibre", color = SoftWhite, style = MaterialTheme.typography.headlineLarge)
        Text("Sign in to continue", color = Muted)
        OutlinedTextField(
            value = email,
            onValueChange = onEmailChange,
            label = { Text("Email") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // PasswordVisualTransformation only masks what is drawn; the unmasked text still reaches
        // onPasswordChange.
        OutlinedTextField(
            value = password,
            onValueChange = onPasswordChange,
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        // isNullOrBlank hides the line for both null and an all-whitespace message, and inside the
        // branch Kotlin smart-casts error to String for Text.
        if (!error.isNullOrBlank()) {
            Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // Disabling both sign-in buttons while loading stops a second tap from starting another
        // sign-in before the first one ends.
        Button(onClick = onSubmit, enabled = !loading, modifier = Modifier.fillMaxWidth()) {
            Text(if (loading) "Signing in…" else "Sign in")
        }
        OutlinedButton(onClick = onGoogleSignIn, enabled = !loading, modifier = Modifier.fillMaxWidth()) {
            Text("Continue with Google", color = SoftWhite)
        }
        TextButton(onClick = onCreateAccount) { Text("Create account") }
    }
}
