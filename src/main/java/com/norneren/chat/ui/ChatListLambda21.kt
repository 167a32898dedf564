package com.norneren.chat.ui

import androidx.compose.runtime.Composer
import com.norneren.chat.data.Conversation

// Recomposition callback that forwards the captured arguments of a conversation row.
class ChatListLambda21(val conversation: Conversation, val title: String?, val isSelected: Boolean, val isPinned: Boolean, val isUnread: Boolean, val onClick: () -> Any?, val onLongClick: () -> Any?, val onMore: () -> Any?, val isTyping: Boolean, val onOpen: (() -> Any?)?, val mask: Int, val mask1: Int) : Function2<Composer, Int, Any?> {
    /**
     * chatListLambda21 must receive the arguments in this order. isSelected, isPinned, isUnread
     * and isTyping share a type, so swapping two of them compiles silently.
     */
    override fun invoke(p1: Composer, p2: Int): Any? = chatListLambda21(conversation, title, isSelected, isPinned, isUnread, onClick, onLongClick, onMore, isTyping, onOpen, mask, mask1, p1, p2)
}
