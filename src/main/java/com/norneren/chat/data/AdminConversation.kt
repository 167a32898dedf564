package com.norneren.chat.data

// ── Tring Admin Chat Models ───────────────────────────────────────────────

data class AdminConversation(
    val userId: Int,
    val username: String,
    val mobileNumber: String,
    val walletBalance: Double,
    val unreadCount: Int,
    val pendingSlipsCount: Int,
    val lastMessage: String,
    val lastMessageTime: String,
    val lastMessageType: String    = "text",
    val latestPendingSlip: AdminPendingSlip? = null,
)
