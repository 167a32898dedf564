package com.norneren.chat.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

val BrandGreen = Color(0xFF1FAE56)
/**
 * These are aliases of one value, so changing BrandGreen also changes Emerald and BubbleMine.
 */
val Emerald = BrandGreen
val EmeraldDark = Color(0xFF188A44)
val Teal = Color(0xFF14B8A6)
val Splash = Color.White
val HeaderMint = Color.White
val BannerMint = Color(0xFFE7F6EC)
val BubbleMine = Emerald

// Palette used by the light theme.
val LightPalette = NorneRenPalette(
    Color.White,                 // page
    Color.White,                 // surface
    Color(0xFF111B21),           // text
    Color(0xFF667781),
    Color(0xFFF0F2F5),
    Color(0xFFEEEEEE),
    Color.White,
    Color(0xFFE5E7EB),
    Color(0xFFE7F6EC),
    Color(0xFFD9FDD3),
    Color(0xFF111B21),
    Color.White,
    Color(0xFF111B21),
    Color(0xFFF5F1EB),
)

// Palette used by the dark theme.
val DarkPalette = NorneRenPalette(
    Color(0xFF111B21),           // page
    Color(0xFF1F2C34),           // surface
    Color(0xFFE9EDEF),           // text
    Color(0xFF8696A0),
    Color(0xFF2A3942),
    Color(0xFF2A3942),
    Color(0xFF2A3942),
    Color(0xFF3B4A54),
    Color(0xFF2A3942),
    Color(0xFF005C4B),
    Color(0xFFE9EDEF),
    Color(0xFF1F2C34),
    Color(0xFFE9EDEF),
    Color(0xFF0B141A),
)

/**
 * Static local: providing a new palette recomposes the whole subtree under the provider, not only
 * the readers. Composables outside NorneRenTheme get LightPalette.
 */
val LocalNorneRenColors: ProvidableCompositionLocal<NorneRenPalette> = staticCompositionLocalOf { LightPalette }
// Alias of [LocalNorneRenColors] under the older name.
val LocalTringColors = LocalNorneRenColors

// Material3 schemes; unset roles keep the library defaults.
private val lightScheme = lightColorScheme(
    primary = BrandGreen, onPrimary = Color.White,

    secondary = Teal,

    background = LightPalette.page, onBackground = LightPalette.text,
    surface = Color.White, onSurface = LightPalette.text,
    surfaceTint = Color.Transparent,

    surfaceContainer = Color.White,
    surfaceContainerHigh = Color.White,
    surfaceContainerHighest = Color.White,
    surfaceContainerLow = Color.White,
    surfaceContainerLowest = Color.White,
)

/**
 * In the dark scheme the Low and Lowest containers use page, which is darker than surface. In the
 * light scheme every container is white.
 */
private val darkScheme = darkColorScheme(
    primary = BrandGreen, onPrimary = Color.White,

    secondary = Teal,

    background = DarkPalette.page, onBackground = DarkPalette.text,
    surface = DarkPalette.surface, onSurface = DarkPalette.text,
    surfaceTint = Color.Transparent,

    surfaceContainer = DarkPalette.surface,
    surfaceContainerHigh = DarkPalette.surface,
    surfaceContainerHighest = DarkPalette.surface,
    surfaceContainerLow = DarkPalette.page,
    surfaceContainerLowest = DarkPalette.page,
)

// ── Theme-aware base-color accessors for composables ────────────────────
// These read the active palette so every screen recolors automatically
// when the user switches light/dark.
val PageBg: Color @Composable get() = LocalNorneRenColors.current.page
val SurfaceBg: Color @Composable get() = LocalNorneRenColors.current.surface
val OnSurface: Color @Composable get() = LocalNorneRenColors.current.text
val ChipBg: Color @Composable get() = LocalNorneRenColors.current.chip
val TextMuted: Color @Composable get() = LocalNorneRenColors.current.muted
val Divider: Color @Composable get() = LocalNorneRenColors.current.divider
val FieldBg: Color @Composable get() = LocalNorneRenColors.current.field
val FieldBorder: Color @Composable get() = LocalNorneRenColors.current.fieldBorder
val ChatBg: Color @Composable get() = LocalNorneRenColors.current.chatBg

@Composable
fun NorneRenTheme(content: @Composable () -> Unit) {
    // The palette and the Material scheme are both picked from this one flag, so custom colours
    // and Material roles always agree on light or dark.
    val dark = AppTheme.isDark(isSystemInDarkTheme())
    val palette = if (dark) DarkPalette else LightPalette

    // Keep status-bar and nav-bar icons legible: dark icons on the light
    // palette, light icons in dark mode. Re-applied whenever the theme flips.
    val view = LocalView.current
    if (!view.isInEditMode) {
        // SideEffect runs after every successful recomposition of this scope, so the bar colours
        // and icon flags are re-applied even when `dark` has not changed.
        SideEffect {
            // Requires view.context to be the Activity itself; a wrapped context fails this cast.
            // The edit-mode check above keeps previews from reaching it.
            val window = (view.context as Activity).window
            window.statusBarColor = palette.page.toArgb()
            window.navigationBarColor = palette.page.toArgb()
            val controller = WindowCompat.getInsetsController(window, view)
            controller.isAppearanceLightStatusBars = !dark   // dark icons on light surface
            controller.isAppearanceLightNavigationBars = !dark
        }
    }

    // The palette is provided outside MaterialTheme, so the content sees both the palette and the
    // colour scheme.
    CompositionLocalProvider(
        LocalNorneRenColors provides palette,
    ) {
        MaterialTheme(
            colorScheme = if (dark) darkScheme else lightScheme,
            content = content,
        )
    }
}

/** Older name for [NorneRenTheme]; delegates to it unchanged. */
@Composable
fun TringTheme(content: @Composable () -> Unit) {
    NorneRenTheme(content)
}
