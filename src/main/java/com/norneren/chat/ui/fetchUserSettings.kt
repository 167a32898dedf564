/*
 * Returns the user settings from the API, or null when the request throws.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.UserSettings

fun fetchUserSettings(session: Session): UserSettings? {
    return try {
        session.api.userSettings()
    } catch (e: Throwable) {
        null
    }
}
