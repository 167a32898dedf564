package com.norneren.chat.data

/**
 * Defaults let a story be built from a partial payload; createdAt starts empty and all counts
 * start at zero.
 */
data class StoryItem(
    val id: String,
    val userId: String,
    val userName: String,
    val photo: String?,
    val content: String,
    val type: String,
    val mine: Boolean,
    val mediaUrl: String? = null,
    // Hex colour used as the story background
    val bgColor: String = "#10b981",
    val createdAt: String = "",
    // Whether the current user has seen this story
    val viewedByMe: Boolean = false,
    val viewCount: Int = 0,
    val likeCount: Int = 0,
    val likedByMe: Boolean = false,
    val musicUrl: String? = null,
    val musicTitle: String? = null
)
