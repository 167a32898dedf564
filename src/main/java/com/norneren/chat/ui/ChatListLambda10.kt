package com.norneren.chat.ui

import android.net.Uri
import androidx.compose.runtime.Composer
import com.norneren.chat.data.User

// Recomposition callback that forwards the captured arguments to the chat list body.
class ChatListLambda10(val chats: List<*>, val drafts: Map<*, *>, val onSelect: (Any?) -> Any?, val onClose: () -> Any?, val showArchived: Boolean, val isTyping: Boolean, val isSearching: Boolean, val onNew: () -> Any?, val onFolder: () -> Any?, val onSettings: () -> Any?, val rowContent: (Any?, Any?) -> Any?, val headerContent: (Any?, Any?) -> Any?, val emptyContent: (Any?, Any?) -> Any?, val onChipSelect: (Any?) -> Any?, val pillContent: (Any?, Any?) -> Any?, val onLongPress: (Any?) -> Any?, val typingIds: Set<*>, val onDelete: (Any?) -> Any?, val query: String, val folders: List<*>, val me: User, val onRefresh: () -> Any?, val folderContent: (Any?, Any?) -> Any?, val onArchive: (Any?) -> Any?, val onUnarchive: (Any?) -> Any?, val fabContent: (Any?, Any?) -> Any?, val archived: List<*>, val onPin: (Any?) -> Any?, val onMute: () -> Any?, val onBlock: () -> Any?, val onLeave: () -> Any?, val avatar: Uri, val isGroup: Boolean, val onInfo: () -> Any?, val onMenu: (Any?) -> Any?, val title: String, val onCall: () -> Any?, val isMuted: Boolean, val onVideo: () -> Any?, val messages: List<*>, val subtitle: String, val onSend: (Any?) -> Any?, val onClear: () -> Any?, val onAttach: (Any?) -> Any?, val onEmoji: (Any?) -> Any?, val mask0: Int, val mask1: Int, val mask2: Int, val mask3: Int, val mask4: Int, val mask5: Int, val mask6: Int) : Function2<Composer, Int, Any?> {
    /**
     * chatListLambda10 must receive the arguments in this exact order. Many parameters share a
     * type, such as the () -> Any? callbacks onMute, onBlock and onLeave. Swapping two of them
     * still compiles but wires the wrong handler. The composer and changed bits always go last,
     * after mask6.
     */
    override fun invoke(p1: Composer, p2: Int): Any? = chatListLambda10(chats, drafts, onSelect, onClose, showArchived, isTyping, isSearching, onNew, onFolder, onSettings, rowContent, headerContent, emptyContent, onChipSelect, pillContent, onLongPress, typingIds, onDelete, query, folders, me, onRefresh, folderContent, onArchive, onUnarchive, fabContent, archived, onPin, onMute, onBlock, onLeave, avatar, isGroup, onInfo, onMenu, title, onCall, isMuted, onVideo, messages, subtitle, onSend, onClear, onAttach, onEmoji, mask0, mask1, mask2, mask3, mask4, mask5, mask6, p1, p2)
}
