package com.norneren.chat.data

/** A person who viewed my story. */
data class StoryViewerRow(val id: String, val name: String, val photo: String?, val viewedAt: String)
