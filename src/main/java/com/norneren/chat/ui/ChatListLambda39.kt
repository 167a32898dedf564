package com.norneren.chat.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.norneren.chat.data.Conversation

/**
 * Recomposition callback for a conversation row that has archive, delete and mute actions and a
 * modifier.
 */
class ChatListLambda39(val conversation: Conversation, val subtitle: String, val isSelected: Boolean, val isPinned: Boolean, val isMuted: Boolean, val onClick: () -> Any?, val onLongClick: () -> Any?, val onArchive: () -> Any?, val onDelete: () -> Any?, val onMute: () -> Any?, val isTyping: Boolean, val onOpen: () -> Any?, val modifier: Modifier, val mask: Int, val mask1: Int, val mask2: Int) : Function2<Composer, Int, Any?> {
    /**
     * The same-typed flags and callbacks must stay in chatListLambda39's order. A swap still
     * compiles.
     */
    override fun invoke(p1: Composer, p2: Int): Any? = chatListLambda39(conversation, subtitle, isSelected, isPinned, isMuted, onClick, onLongClick, onArchive, onDelete, onMute, isTyping, onOpen, modifier, mask, mask1, mask2, p1, p2)
}
