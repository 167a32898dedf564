package com.norneren.chat.ui

// Localized UI labels for the current language
object NorneRenStrings {
    /**
     * Getters re-read the language on every access, so composables track it; codes other than
     * "hi"/"mr" fall back to English.
     */
    val chats get() = when (NorneRenI18n.getLang()) {
        "hi" -> "चैट"; "mr" -> "चॅट्स"; else -> "Chats"
    }
    val calls get() = when (NorneRenI18n.getLang()) {
        "hi" -> "कॉल"; "mr" -> "कॉल्स"; else -> "Calls"
    }
    val status get() = when (NorneRenI18n.getLang()) {
        "hi", "mr" -> "स्टेटस"; else -> "Status"
    }
    val settings get() = when (NorneRenI18n.getLang()) {
        "hi" -> "सेटिंग्स"; "mr" -> "सेटिंग्ज"; else -> "Settings"
    }
    val typing get() = when (NorneRenI18n.getLang()) {
        "hi" -> "टाइप कर रहे हैं…"; "mr" -> "टाइप करत आहे…"; else -> "typing…"
    }
}
