package com.norneren.chat.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.norneren.chat.data.Conversation

/**
 * A conversation row of the main list, with pin, mute, lock, archive and delete in its long-press
 * menu, and a modifier. The same-typed flags and callbacks must stay in this order. A swap still
 * compiles.
 */
@Composable
fun ConversationActionsRow(
    conversation: Conversation, draft: String?, isSelected: Boolean, isPinned: Boolean, isMuted: Boolean,
    onOpen: () -> Unit, onPin: () -> Unit, onArchive: () -> Unit, onDelete: () -> Unit, onMute: () -> Unit,
    isTyping: Boolean, onLock: () -> Unit, modifier: Modifier = Modifier,
) {
    var menu by remember { mutableStateOf(false) }
    Box(modifier) {
        ConversationRow(conversation, draft, isTyping, isPinned, true, onOpen, { menu = true }, onOpen, isSelected, null)
        ChatDropdown(expanded = menu, onDismiss = { menu = false }) {
            ChatDropdownItem(if (isPinned) "Unpin chat" else "Pin chat", { menu = false; onPin() })
            ChatDropdownItem(if (isMuted) "Unmute" else "Mute", { menu = false; onMute() })
            ChatDropdownItem(if (conversation.chatLocked) "Unlock chat" else "Lock chat", { menu = false; onLock() })
            ChatDropdownItem(if (conversation.isArchived) "Unarchive" else "Archive", { menu = false; onArchive() })
            ChatDropdownItem("Delete chat", { menu = false; onDelete() }, destructive = true)
        }
    }
}
