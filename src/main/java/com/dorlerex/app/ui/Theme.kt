/*
 * Defines a dark color palette and wraps composable content in a MaterialTheme built from it, so
 * screens read these colors through MaterialTheme.colorScheme.
 */
package com.dorlerex.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Paleta do tema escuro.
private val Accent = Color(0xFFFFB86A)
private val Bg = Color(0xFF060608)
private val Surface = Color(0xFF1A1B20)
private val OnBg = Color(0xFFFFFFFF)
/**
 * These are internal so that other files in the module can use them directly. Muted is also mapped
 * to onSurfaceVariant, while SoftWhite and CardBg have no role in the scheme.
 */
internal val Muted = Color(0xFFC8CAD0)
internal val SoftWhite = Color(0xFFECEDF1)
internal val CardBg = Color(0xFF15161B)

/**
 * Roles not set here keep their darkColorScheme defaults. Primary and secondary share the accent,
 * so they also share the same dark on-color.
 */
private val DarkColors = darkColorScheme(
    primary = Accent,
    onPrimary = Color(0xFF14110C),
    secondary = Accent,
    onSecondary = Color(0xFF14110C),
    background = Bg,
    onBackground = OnBg,
    surface = Surface,
    onSurface = OnBg,
    onSurfaceVariant = Muted,
    error = Color(0xFFFF8A8A),
    onError = Color(0xFF1A0A0A)
)

@Composable
fun VibreTheme(content: @Composable () -> Unit) {
    // O tema escuro é usado sempre, independentemente da configuração do sistema
    isSystemInDarkTheme()
    // Content composed here sees DarkColors through MaterialTheme.
    MaterialTheme(colorScheme = DarkColors, content = content)
}
