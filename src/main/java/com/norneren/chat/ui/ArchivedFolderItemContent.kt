package com.norneren.chat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.norneren.chat.data.Conversation

// Item content of the archived conversations list: one conversation row per item.
@Composable
internal fun ArchivedFolderItemContent(items: List<Conversation>, drafts: Map<String, String>, typingIds: Set<String>, onOpen: (Conversation) -> Unit, onUnarchive: (Conversation) -> Unit, index: Int) {
    val conversation = items[index]
    // A missing draft gives null.
    val draft = drafts[conversation.id]
    val typing = typingIds.contains(conversation.id)
    // Rebuilt only when onOpen or the conversation changes, so the row otherwise keeps the
    // same click instance.
    val onOpenClick = remember(onOpen, conversation) { { onOpen(conversation) } }
    val onUnarchiveClick = remember(onUnarchive, conversation) { { onUnarchive(conversation) } }
    // This keeps its own remembered slot, so this click is cached separately from
    // onOpenClick even though both call onOpen.
    val onRowClick = remember(onOpen, conversation) { { onOpen(conversation) } }
    // Archived rows always pass false for the three flags and null for the last callback.
    ConversationRow(conversation, draft, typing, false, false, onOpenClick, onUnarchiveClick, onRowClick, false, null)
}
