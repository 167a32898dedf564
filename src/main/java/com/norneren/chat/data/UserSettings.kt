/*
 * Holds privacy, visibility, calling and translation preferences as one immutable value with a
 * default for each field.
 */
package com.norneren.chat.data

/**
 * The audience fields are plain strings, so nothing here limits them to the default values.
 */
data class UserSettings(
    val whoCanFriendRequest: String = "EVERYONE",
    val whoCanCall: String = "FRIENDS",
    val whoCanSeePhoto: String = "EVERYONE",
    val whoCanSeeStatus: String = "FRIENDS",
    val lastSeenVisible: Boolean = true,
    val onlineStatusVisible: Boolean = true,
    val readReceipts: Boolean = true,
    val silenceUnknownCallers: Boolean = false,
    val statusExceptIds: List<String> = emptyList(),
    val translateLang: String = ""
)
