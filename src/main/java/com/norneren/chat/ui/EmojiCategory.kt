package com.norneren.chat.ui

/**
 * This is private to this file. Data equality compares the id, label, icon and whole emoji list.
 */
private data class EmojiCategory(val id: String, val label: String, val icon: String, val emojis: List<String>)
