package com.norneren.chat.ui.theme

import androidx.compose.ui.graphics.Color

/** Semantic colors used across the app's screens. */
data class NorneRenPalette(
    val page: Color, val surface: Color, val text: Color, val muted: Color,
    val chip: Color, val divider: Color, val field: Color, val fieldBorder: Color,
    val navActive: Color,
    val bubbleMine: Color, val bubbleMineText: Color,
    val bubbleTheirs: Color, val bubbleTheirsText: Color, val chatBg: Color
)
