package com.norneren.chat.ui

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Reactive language + font holder. Composables read state → recompose on change.
object NorneRenI18n {
    private var langState by mutableStateOf("en")
    private var fontScaleState by mutableStateOf(1f)
    private var fontSizeState by mutableStateOf("M")

    fun getLang() = langState
    fun getFontScale() = fontScaleState
    fun getFontSize() = fontSizeState

    // Load persisted lang + font size
    fun load(ctx: Context) {
        val sp = ctx.getSharedPreferences("tring", Context.MODE_PRIVATE)
        langState = sp.getString("lang", "en") ?: "en"
        // Key "font_scale" stores the size code, not the float; the scale is rederived here.
        val size = sp.getString("font_scale", "M") ?: "M"
        fontSizeState = size
        // Same table as setFontSize: "S" gives 0.90, "L" 1.15, any other code 1f. Change both
        // together.
        fontScaleState = when (size) { "S" -> 0.90f; "L" -> 1.15f; else -> 1f }
    }

    fun setLang(ctx: Context, code: String) {
        langState = code
        ctx.getSharedPreferences("tring", Context.MODE_PRIVATE)
            .edit().putString("lang", code).apply()
    }

    fun setFontSize(ctx: Context, size: String) {
        // State changes before the asynchronous apply(), so the UI recomposes at once.
        fontSizeState = size
        fontScaleState = when (size) { "S" -> 0.90f; "L" -> 1.15f; else -> 1f }
        ctx.getSharedPreferences("tring", Context.MODE_PRIVATE)
            .edit().putString("font_scale", size).apply()
    }
}
