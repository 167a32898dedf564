package com.norneren.chat.ui

import com.norneren.chat.data.Conversation

/** Loads conversations; on failure keeps the current list. */
internal fun loadConversationsOrKeep(
    st: ShellState,
    isPlayerRole: Boolean,
    officialBookieConv: Conversation?,
): List<Conversation> =
    runCatching { fetchConversations(isPlayerRole, officialBookieConv) }
        .getOrElse { st.conversations }
