/*
 * Chooses a light or dark palette from a mode string, builds a Material color scheme from that
 * same palette, and provides both to the content. Composables read semantic colors through LocalDs
 * and component colors through MaterialTheme, so the two always come from one palette.
 */
package com.altalin.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// 品牌色（固定取值，不随 Material 动态取色变化）。
private val LightDs = DsColors(
    Color(0xFFF6F7F9), Color(0xFFFFFFFF), Color(0xFF1A1C20),
    Color(0xFF6B7280), Color(0xFFE4E6EA),
    Color(0xFF4A5BD6), Color(0xFF2F9E5F), Color(0xFFC98A12), Color(0xFFC0392B),
)
/**
 * Uses the same nine-slot order as LightDs, so each position keeps its role in both modes.
 */
private val DarkDs = DsColors(
    Color(0xFF14161A), Color(0xFF1C1F25), Color(0xFFE8EAED),
    Color(0xFF9AA1AB), Color(0xFF2A2E36),
    Color(0xFF8B9BFF), Color(0xFF4CC38A), Color(0xFFE0B341), Color(0xFFE06C5E),
)

/**
 * Static local: readers outside AltaLinTheme get LightDs, and a new value recomposes the
 * whole subtree.
 */
val LocalDs = staticCompositionLocalOf { LightDs }

/**
 * 顶层主题。[mode] = "light" / "dark"，其它值跟随系统。
 * 语义色走 [LocalDs]，品牌色同时映射进 Material 组件。
 */
@Composable
fun AltaLinTheme(mode: String, content: @Composable () -> Unit) {
    // Matching is exact and case-sensitive, so "Dark" or an empty string follows the system
    // setting.
    val dark = when (mode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    val ds = if (dark) DarkDs else LightDs
    // Both branches pass the same role mapping; only the base scheme differs, so roles not listed
    // here keep that scheme's light or dark defaults.
    val scheme = if (dark) {
        darkColorScheme(
            primary = ds.accent, onPrimary = Color.White,
            background = ds.bg, onBackground = ds.text,
            surface = ds.surface, onSurface = ds.text, surfaceVariant = ds.surface,
            onSurfaceVariant = ds.muted, outline = ds.line,
            error = ds.err,
        )
    } else {
        lightColorScheme(
            primary = ds.accent, onPrimary = Color.White,
            background = ds.bg, onBackground = ds.text,
            surface = ds.surface, onSurface = ds.text, surfaceVariant = ds.surface,
            onSurfaceVariant = ds.muted, outline = ds.line,
            error = ds.err,
        )
    }
    // LocalDs is provided outside MaterialTheme, so content can read both.
    CompositionLocalProvider(LocalDs provides ds) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
