package com.norneren.chat.ui

/** A section of the Profile screen. */
enum class ProfileSection { Overview, Edit, Qr, Referrals, Starred, Devices, Account, Privacy, Chats, Appearance, Language, Storage, Notifications, Blocked, Security, Search, Updates }
