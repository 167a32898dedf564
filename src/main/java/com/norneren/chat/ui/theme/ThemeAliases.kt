/*
 * Gives the screens lower-case property names and getter functions for the theme's colours; each
 * reads the upper-case value on every access.
 */
package com.norneren.chat.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Lower-case names, and getter-call forms, under which the screens read the theme's colours.
val emerald: Color get() = Emerald
val emeraldDark: Color get() = EmeraldDark
val teal: Color get() = Teal
val brandGreen: Color get() = BrandGreen
val bannerMint: Color get() = BannerMint
/**
 * These getters are composable, so they can only be read during composition.
 */
val pageBg: Color @Composable @JvmName("pageBgAlias") get() = PageBg
val onSurface: Color @Composable @JvmName("onSurfaceAlias") get() = OnSurface
val textMuted: Color @Composable @JvmName("textMutedAlias") get() = TextMuted
val chipBg: Color @Composable @JvmName("chipBgAlias") get() = ChipBg
val divider: Color @Composable @JvmName("dividerAlias") get() = Divider

/**
 * Composable functions returning the same colours as the properties above.
 */
@Composable fun getEmerald(): Color = Emerald
@Composable fun getOnSurface(): Color = OnSurface
@Composable fun getTextMuted(): Color = TextMuted
@Composable fun getChipBg(): Color = ChipBg
