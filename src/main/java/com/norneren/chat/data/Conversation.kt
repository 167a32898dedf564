/*
 * Holds one chat-list entry, direct or group, with its last-message preview and status, unread
 * count, flags and per-chat settings. Getters below derive the shown name, subtitle and avatar
 * from type.
 */
package com.norneren.chat.data

data class Conversation(
    val id: String,
    val type: String,
    val title: String?,
    val otherUser: User?,
    val groupTitle: String?,
    val memberCount: Int,
    val lastMessage: String?,
    val lastMessageType: String = "TEXT",
    val lastMessageAt: String?,
    val unreadCount: Int,
    val isPinned: Boolean,
    val isMuted: Boolean,
    val isArchived: Boolean = false,
    val disappearingSeconds: Int = 0,
    val groupAvatar: String? = null,
    val groupDescription: String? = null,
    val myRole: String = "MEMBER",
    // last-message status: whether it was mine, who sent it, and its delivery state
    val lastMessageMine: Boolean = false,
    val lastMessageSender: String? = null,
    val lastDelivered: Boolean = false,
    val lastSeen: Boolean = false,
    val lastStatus: String? = null,
    val wallpaper: String? = null,
    val notifSound: String? = null,
    val chatLocked: Boolean = false
) {
    val displayName: String
        get() = when {
            // Only type "GROUP" counts as a group; any other value falls through to the
            // direct-chat name.
            type == "GROUP" -> groupTitle ?: title ?: "Group"
            else -> otherUser?.fullName ?: "Chat"
        }
    /**
     * A non-null otherUser publicId wins even for groups; otherwise a group shows e.g. "5 members"
     * and a direct chat an empty string.
     */
    val subtitleId: String
        get() = otherUser?.publicId
            ?: if (type == "GROUP") "$memberCount members" else ""
    val avatar: String?
        get() = if (type == "GROUP") groupAvatar else otherUser?.profilePhoto
}
