package com.norneren.chat.ui

import com.norneren.chat.Session

// Empty id when the conversation could not be created.
suspend fun createCallId(session: Session, userId: String): String =
    runCatching { session.api.createDirect(userId) }.getOrDefault("")
