package com.norneren.chat.ui.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Lightweight Compose-observable holder for the app-wide theme mode
 * (Light / Dark / System), persisted in SharedPreferences under `appearance_theme`,
 * falling back to the legacy `tring` prefs when no value is stored yet.
 * Values: "Light" | "Dark" | "System".
 */
object AppTheme {
    /**
     * Held in Compose state, so screens that read it recompose when set changes it.
     */
    var mode by mutableStateOf("System")
        private set

    fun load(ctx: Context) {
        val sp = ctx.getSharedPreferences("sriharichat", Context.MODE_PRIVATE)
        val v = sp.getString("appearance_theme", null)
            ?: ctx.getSharedPreferences("tring", Context.MODE_PRIVATE)
                .getString("appearance_theme", "System")
        // Kotlin types getString as nullable, so the "System" default is applied again here.
        mode = v ?: "System"
    }

    /**
     * Writes only to "sriharichat", so once this runs, load never reads the legacy "tring" value
     * again.
     */
    fun set(ctx: Context, value: String) {
        mode = value
        ctx.getSharedPreferences("sriharichat", Context.MODE_PRIVATE)
            .edit().putString("appearance_theme", value).apply()
    }

    /** Resolve dark/light from the current mode and the OS preference. */
    fun isDark(systemDark: Boolean): Boolean = when (mode) {
        "Dark" -> true
        "Light" -> false
        else -> systemDark
    }
}
