/*
 * Turns folder creation into a nullable result, so any thrown exception becomes null.
 */
package com.norneren.chat.ui

import com.norneren.chat.Session
import com.norneren.chat.data.ChatFolder

internal fun createFolderOrNull(session: Session, name: String): ChatFolder? =
    runCatching { session.api.createFolder(name) }.getOrNull()
